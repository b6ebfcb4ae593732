/*
 * Binds one Message2 into a card-style list row. The constructor looks up the row's views once,
 * and bind fills them again each time the row is recycled. bind writes the message id as the tag
 * of the reply icon and of the card, so click handlers can tell which message was tapped. It also
 * picks colours and font weight from the message state. Avatars load through the caller's Glide
 * RequestManager, and a tinted placeholder is shown when there is no link.
 */
package com.belmetix.feed;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import timber.log.Timber;

class MessageViewHolder extends RecyclerView.ViewHolder {
    private final TextView fromNameView, subjectView, sentDateView;
    private final ImageView replyIconView, fromImageView;
    private final CardView cardView;

    MessageViewHolder(View itemView) {
        super(itemView);
        fromNameView = itemView.findViewById(R.id.messages_from_name);
        fromImageView = itemView.findViewById(R.id.messages_from_image);
        subjectView = itemView.findViewById(R.id.messages_subject);
        sentDateView = itemView.findViewById(R.id.messages_sentdate);
        replyIconView = itemView.findViewById(R.id.messages_reply_icon);
        cardView = itemView.findViewById(R.id.messages_listitem_card_view);
    }

    /**
     * An empty link shows the profile placeholder tinted grey; any other link is normalised and
     * handed to Glide, which loads it into the same ImageView.
     */
    private void loadAvatar(RequestManager glide, String fromAvatarLink) {
        if (fromAvatarLink.isEmpty()) {
            fromImageView.setImageDrawable(fromImageView.getContext().getDrawable(R.drawable.ic_profile));
            fromImageView.setColorFilter(ContextCompat.getColor(fromImageView.getContext(), R.color.grey_light));
        } else {
            // Clears the grey tint that a recycled row may still carry from an earlier
            // placeholder; otherwise the loaded avatar would be tinted.
            fromImageView.setColorFilter(null);
            fromAvatarLink = fromAvatarLink.replace("http://", "https://");  // enforce HTTPS on any HTTP avatar url
            int extraLinkIndex = fromAvatarLink.indexOf("https://", 6);   // keep only the last link when the url data is duplicated
            if (extraLinkIndex > 0) {
                Timber.d("Found extra link info at %d in %s", extraLinkIndex, fromAvatarLink);
                fromAvatarLink = fromAvatarLink.substring(extraLinkIndex);
                Timber.d("Image link changed to %s", fromAvatarLink);
            }
            // Decodes at half size in RGB_565, with no disk caching and low priority; the fallback
            // drawable is shown if the model is null.
            RequestOptions postOptions = new RequestOptions()
                    .format(DecodeFormat.PREFER_RGB_565)
                    .fallback(R.drawable.ic_profile)
                    .sizeMultiplier(.5f)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transform(new com.bumptech.glide.load.resource.bitmap.RoundedCorners(10))
                    .priority(Priority.LOW);
            glide.load(fromAvatarLink).apply(postOptions).into(fromImageView);
        }
    }

    void bind(RequestManager glide, Message2 message) {
        fromNameView.setText(message.sender.name);
        // The pattern yyyyMMdd'T'HH:mm:ss is exactly 17 characters long, so the date string is cut
        // to that length before parsing; sentDate must have at least 17 characters or substring
        // throws.
        sentDateView.setText(AppUtils.parseAndFormatDate(message.sentDate.substring(0, 17), "", "yyyyMMdd'T'HH:mm:ss"));
        subjectView.setText(message.subject);
        loadAvatar(glide, message.sender.imageLink);
        replyIconView.setTag(message.messageId);
        cardView.setTag(message.messageId);
        // State 1 gets the darker tan card with bright, bold text; every other state gets the
        // lighter card with normal weight. Colours and typefaces are set on every bind, so no
        // style carries over from a recycled row.
        boolean altLook = message.state != 1;
        int cardBackColor = ContextCompat.getColor(cardView.getContext(), altLook ? R.color.tan_light : R.color.tan);
        int cardForeColor = ContextCompat.getColor(cardView.getContext(), altLook ? R.color.colorPrimaryDark : R.color.brown_bright);
        cardView.setCardBackgroundColor(cardBackColor);
        fromNameView.setTextColor(cardForeColor);
        subjectView.setTextColor(cardForeColor);
        sentDateView.setTextColor(cardForeColor);
        replyIconView.setColorFilter(cardForeColor);
        fromNameView.setTypeface(null, altLook ? Typeface.NORMAL : Typeface.BOLD);
        subjectView.setTypeface(null, altLook ? Typeface.NORMAL : Typeface.BOLD);
        sentDateView.setTypeface(null, altLook ? Typeface.NORMAL : Typeface.BOLD);
    }
}
