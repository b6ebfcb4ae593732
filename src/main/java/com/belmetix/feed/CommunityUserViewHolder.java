/*
 * Fills one recycled list row with a community user's name, join and last-login dates, website,
 * avatar, message button, counts and background color. bind is the entry point: it decides once
 * whether the user is anonymous and passes that flag to each helper, and each helper shows, hides
 * or resizes its views. The child views are looked up once in the constructor and reused on every
 * bind. Because rows are recycled, each branch resets the state that the other branch changes.
 */
package com.belmetix.feed;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.signature.ObjectKey;

import logging.Logger;

class CommunityUserViewHolder extends RecyclerView.ViewHolder {
    private final TextView nameView;
    private final TextView joinDateView;

    private final ImageView avatarView;
    private final RelativeLayout mainLayout;
    private final TextView websiteView;
    private final TextView lastLoginView, articlesReadView, favoritesView;
    private final LinearLayout avatarBorder;

    private final ImageButton messageButton;
    private final View itemView;

    CommunityUserViewHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.community_users_profile_name);
        joinDateView = itemView.findViewById(R.id.community_users_profile_joindate);
        avatarView = itemView.findViewById(R.id.community_users_profile_image);
        mainLayout = itemView.findViewById(R.id.community_users_profile_main);
        websiteView = itemView.findViewById(R.id.community_users_profile_website);
        lastLoginView = itemView.findViewById(R.id.community_users_profile_lastlogindate);
        articlesReadView = itemView.findViewById(R.id.community_users_profile_articlesread);
        favoritesView = itemView.findViewById(R.id.community_users_profile_favorites);
        avatarBorder = itemView.findViewById(R.id.community_users_profile_image_border);
        messageButton = itemView.findViewById(R.id.community_users_profile_sendmessage);
        this.itemView = itemView;
    }

    private void setCounts(int articlesRead, int favoritesCount) {
        articlesReadView.setText(String.format(Locale.US, "Read: %d", articlesRead));
        favoritesView.setText(String.format(Locale.US, "Favorites: %d", favoritesCount));
    }

    /**
     * Both strings must match "yyyy-MM-dd HH:mm:ss" and are shifted from UTC to the device zone.
     * If either parse fails, the exception skips both labels, so they keep their earlier text.
     */
    private void setDates(String created, String lastLogin) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            Date date = AppUtils.convertTimeZone(
                    df.parse(created), TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
            Date date2 = AppUtils.convertTimeZone(
                    df.parse(lastLogin), TimeZone.getTimeZone("UTC"), TimeZone.getDefault());

            // The same formatter is reused for output with the "MMM d, yyyy" pattern.
            df.applyPattern("MMM d, yyyy");
            if (date != null) {
                joinDateView.setText(String.format("Joined: %s", df.format(date)));
            }

            if (date2 != null) {
                lastLoginView.setText(String.format("Last Login: %s", df.format(date2)));
            }
        } catch (Exception e) {
            Logger.logException(e, "ParseException in setDates");
        }
    }

    private void setMessageButton(String id, boolean anonymous) {
        // INVISIBLE keeps the button's space in the layout. The user id is stored under
        // R.id.send_message_id only for non-anonymous users.
        if (anonymous) {
            messageButton.setTag("");
            messageButton.setVisibility(View.INVISIBLE);
        } else {
            messageButton.setVisibility(View.VISIBLE);
            messageButton.setTag(R.id.send_message_id, id);
        }
    }

    private void loadAvatar(RequestManager manager, boolean anonymous, String url, boolean hasBorder,
                            boolean isMine, ObjectKey signature) {
        Logger.d("Loading gravatar: %s", nameView.getText().toString());
        // bind passes premium as hasBorder, so only premium users get the rounded border drawable.
        avatarBorder.setBackground(hasBorder ?
                avatarBorder.getContext().getResources().getDrawable(R.drawable.rounded_layout_8) :
                null);
        // Anonymous rows load no image. The avatar shrinks to 0dp wide by 20dp high and both left
        // margins drop to 0, so the name shifts left.
        if (anonymous) {
            avatarView.setVisibility(View.INVISIBLE);
            avatarBorder.setVisibility(View.INVISIBLE);
            avatarView.getLayoutParams().height =
                    AppUtils.dpToPx(20, avatarView.getResources());
            avatarView.getLayoutParams().width =
                    AppUtils.dpToPx(0, avatarView.getResources());
            ((RelativeLayout.LayoutParams) avatarBorder.getLayoutParams())
                    .leftMargin = 0;
            ((RelativeLayout.LayoutParams) nameView.getLayoutParams())
                    .leftMargin = 0;
        } else {
            // Restores the 40dp size and 5dp margins, which a recycled anonymous row may have
            // changed.
            avatarView.getLayoutParams().height =
                    AppUtils.dpToPx(40, avatarView.getResources());
            avatarView.getLayoutParams().width =
                    AppUtils.dpToPx(40, avatarView.getResources());
            ((RelativeLayout.LayoutParams) avatarBorder.getLayoutParams())
                    .leftMargin = AppUtils.dpToPx(5, avatarView.getResources());
            ((RelativeLayout.LayoutParams) nameView.getLayoutParams())
                    .leftMargin = AppUtils.dpToPx(5, avatarView.getResources());
            avatarView.setVisibility(View.VISIBLE);
            avatarBorder.setVisibility(View.VISIBLE);
            // Decodes in RGB_565 at half size with 8px rounded corners, skips the disk cache and
            // loads at low priority. For the user's own avatar the cache key comes from the
            // "avatar_last_signature" preference (default "nosigset"), so changing that preference
            // makes Glide load a fresh image; other users use the signature passed in.
            RequestOptions options = new RequestOptions()
                    .format(DecodeFormat.PREFER_RGB_565)
                    .sizeMultiplier(0.5f)
                    .transform(new RoundedCorners(8))
                    .signature(isMine ?
                            new ObjectKey(AppUtils.getPreferenceString(
                                    "avatar_last_signature", "nosigset")) :
                            signature)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .priority(Priority.LOW);
            manager
                    .load(url)
                    .apply(options)
                    .into(avatarView);
        }
    }

    private void setWebsite(String websiteUrl, boolean isPremium, boolean anonymous) {
        // Hidden when the user is anonymous, not premium, or has an empty URL. The length check
        // runs last, so it is reached only for premium, non-anonymous users.
        if (anonymous || !isPremium || websiteUrl.length() <= 0) {
            websiteView.setMovementMethod(null);
            websiteView.setVisibility(View.GONE);
        } else {
            // Shown lowercased with the scheme removed, and made clickable through the link
            // handler.
            websiteView.setText(AppUtils.stripScheme(websiteUrl.toLowerCase()));
            websiteView.setMovementMethod(AppUtils.createLinkHandler(websiteView.getContext()));
            websiteView.setVisibility(View.VISIBLE);
        }
    }

    void bind(RequestManager manager, MmmUser local, String userGravatarHash, ObjectKey signature) {
        // A user counts as anonymous if named "Anonymous" or if the id does not start with
        // "FORUM_". For example, id "FORUM_12" with name "Ann" is not anonymous.
        boolean anonymousUser = local.name.equals("Anonymous") || !local.id.substring(0, 6).equals("FORUM_");
        String gravatar = anonymousUser ? "" : local.gravatar;
        String userName = anonymousUser ? "Anonymous" : local.name;

        setDates(local.created, local.lastLogin);
        setName(userName);
        setWebsite(local.website, local.premium, anonymousUser);
        // Marks the row as the current user's when the id equals AppConfig.getForumOrAnonId(),
        // which selects the preference-based avatar signature.
        boolean isMine = local.id.equals(AppConfig.getForumOrAnonId());
        // The avatar field is parsed as an int and requested at size 48.
        loadAvatar(manager, anonymousUser,
                AppUtils.getAvatarUrl(
                        getItemView().getContext(), local.id, Integer.parseInt(local.avatar), gravatar, 48),
                local.premium, isMine, signature);
        setMessageButton(local.id, anonymousUser);
        setCounts(local.countRead(), local.countFavorites());

        // Premium users get tan and others tan_light. A non-anonymous user whose gravatar equals
        // the non-empty userGravatarHash gets comment_is_mine instead.
        int backgroundColor = local.premium ? R.color.tan : R.color.tan_light;
        if (!anonymousUser && !userGravatarHash.isEmpty()) {
            if (userGravatarHash.equals(local.gravatar)) {
                backgroundColor = R.color.comment_is_mine;
            }
        }
        mainLayout.setBackgroundColor(ContextCompat.getColor(getItemView().getContext(), backgroundColor));
    }

    private void setName(String userName) {
        nameView.setText(userName);
    }

    View getItemView() {
        return itemView;
    }
}
