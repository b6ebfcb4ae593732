/*
 * Fills one RecyclerView row with a Comment. The row shows the body as plain text, a reformatted
 * date, the author, an optional website link and a Glide-loaded avatar. Its background colour
 * reflects whether the comment is the user's own or matches a blogger, and its indent depth comes
 * from the group key. bind also stores the post key and tags the reply button with the comment id;
 * onReplyClicked needs both. For feeds whose major key is 1, a reply either prompts for sign-in or
 * opens the shared comment input. For other feeds, it opens the article's comments anchor in a
 * browser.
 */
package com.belmetix.feed;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import logging.Logger;

class CommentViewHolder extends RecyclerView.ViewHolder {

    private final LinearLayout spacerLayout, colorBarLayout;
    private final TextView contentText, authorNameText, pubDateText, websiteText;
    private final ImageView authorImage, replyButton;
    private final View itemView;
    private final RelativeLayout mainLayout;
    /**
     * Set on every bind and read by onReplyClicked, so the click handler sees the post of the
     * row's current contents.
     */
    private PostKey postKey;
    FirebaseAnalytics analytics;
    CommentViewHolder(View view) {
        super(view);
        this.contentText = view.findViewById(R.id.comments_listtitem_content);
        this.authorNameText = view.findViewById(R.id.comments_listtitem_author_name);
        this.pubDateText = view.findViewById(R.id.comments_listtitem_pubdate);
        this.authorImage = view.findViewById(R.id.comments_listtitem_author_image);
        this.spacerLayout = view.findViewById(R.id.comment_spacer);
        this.colorBarLayout = view.findViewById(R.id.comment_color);
        this.mainLayout = view.findViewById(R.id.comments_main);
        this.replyButton = view.findViewById(R.id.comments_listtitem_reply);
        this.websiteText = view.findViewById(R.id.comments_listtitem_author_website);
        this.itemView = view;
        analytics = FirebaseAnalytics.getInstance(itemView.getContext());
    }

    // Updates view which is implemented for comments
    void bind(RequestManager rm, Comment item, String myEmailHash, PostKey trackerID) {
        // Can be replaced below by an adjacent feed title when a blogger matches without a hash.
        String emailHash = item.getEmailHash();
        setContent(item.getBody());
        setPostDate(item.getTimestamp());
        setAuthorName(AppUtils.htmlToSpanned(item.getAuthor()).toString());
        setWebsite(item.getWebsite());
        bindReply(item.getId());
        postKey = trackerID;

        int backgroundColour = R.color.tan_light;
        // The own-comment colour applies only when the caller has an email hash and it matches
        // exactly, including case.
        if ((!myEmailHash.isEmpty()) && (myEmailHash.equals(emailHash))) {
            backgroundColour = R.color.comment_is_mine;
        }
        // The lookup uses the feed's major key, the comment's email hash and the raw author
        // string.
        int type = FeedManager.matchBloggerState(contentText.getContext(), trackerID.major, emailHash, item.getAuthor());
        // A positive blogger match overrides the own-comment colour. 1 selects one colour and any
        // other positive value the other. Without an email hash, the adjacent feed title becomes the
        // avatar source.
        if (type>0) {
            backgroundColour = (type == 1) ? R.color.comment_is_pete : R.color.comment_is_mrs_mmm;
            if (emailHash.isEmpty()) {
                emailHash = FeedManager.getAdjacentFeedTitle(contentText.getContext(), trackerID.major, item.getAuthor());
            }
        }

        // The avatar URL is requested at size 48 from either the email hash or the substituted
        // feed title.
        loadGravatar(rm, AppUtils.getGravatarUrl(itemView.getContext(), emailHash,48));
        mainLayout.setBackgroundColor(ContextCompat.getColor(getItemView().getContext(), backgroundColour));
        // The indent is the number of ':' in the group key. "5:12:30" gives level 2: a 16-pixel
        // spacer, an 8-pixel bar and colors[2], which is green. Level 0 gives zero widths, and
        // level 5 wraps back to the first colour.
        int indentLevel = AppUtils.countChar(item.getGroupKey(),':'); // 1,2,3, etc
        int[] colors =  {Color.BLACK, Color.BLUE, Color.GREEN, Color.CYAN, Color.GRAY};

        int spacerWidth = (indentLevel>0) ? 8*indentLevel : 0;
        int colorWidth = (indentLevel>0) ? 8 : 0;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(spacerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        spacerLayout.setLayoutParams(params);
        params = new LinearLayout.LayoutParams(colorWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        colorBarLayout.setLayoutParams(params);
        int color = colors[indentLevel % colors.length];
        colorBarLayout.setBackgroundColor( color);
    }

    private void setAuthorName(String authorName) {
        this.authorNameText.setText( authorName );
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" and then reuses the same formatter with a display pattern such
     * as "MMM d, yyyy hh:mm a". On a parse failure the exception is logged and the date text view
     * is left as it was.
     */
    private void setPostDate(String timeStr) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            Date postDate = sdf.parse(timeStr);
            sdf.applyPattern("MMM d, yyyy hh:mm a");
            this.pubDateText.setText(sdf.format(postDate));
        } catch (Exception e) {
            Logger.logException(e, "ParseException in setPostDate");
        }
    }

    private void setContent(String textStr) {
        // Newlines become <BR> before HTML conversion so they survive it; toString then drops the
        // spans, so markup appears as plain text.
        textStr = textStr.replace("\n","<BR>");
        Spanned contentText = AppUtils.htmlToSpanned(textStr);
        this.contentText.setText(contentText.toString());
    }

    private void setWebsite(String websiteText) {
        // The website is shown only when it is non-empty and contains a dot, lowercased and
        // without its scheme. Otherwise the view is hidden and the link handler cleared, because a
        // recycled row may still hold the previous comment's link.
        if ((websiteText.length()>0) && (websiteText.contains("."))) {
            this.websiteText.setText(AppUtils.stripScheme(websiteText.toLowerCase()));
            this.websiteText.setMovementMethod(AppUtils.createLinkHandler(this.websiteText.getContext()));
            this.websiteText.setVisibility(View.VISIBLE);
        } else {
            this.websiteText.setMovementMethod(null);
            this.websiteText.setVisibility(View.GONE);
        }

    }

    private void loadGravatar(RequestManager rm, String imageUrl) {
        Logger.logDebug("Loading gravatar: %s",this.authorNameText.getText().toString());
        // RGB_565, a half-size multiplier, no disk cache and low priority keep avatar loads cheap.
        // Loading into the same ImageView replaces any earlier request Glide has for that view.
        RequestOptions requestOpts = (new RequestOptions())
                .format(DecodeFormat.PREFER_RGB_565)
                .sizeMultiplier(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .priority(Priority.LOW);
        rm
                .load(imageUrl)
                .apply(requestOpts)
                .into(authorImage)
        ;
    }


    private void onReplyClicked(View view) {

        // Looks up the post through the stored postKey and logs a feed_comment analytics event
        // with the feed and post ids and titles before choosing the reply path.
        CoordinatorLayout coordLayout = view.getRootView().findViewById(R.id.swipe_adapter_coordinator_layout);
        RssPost thisPost = PostManager.getPostById(view.getContext(), postKey);
        Feed feed = FeedManager.getFeed(view.getContext(),thisPost.getFeedId());
        Bundle bundle = new Bundle();
        bundle.putInt("feed_id",thisPost.getFeedId());
        bundle.putString("feed_title", String.valueOf(feed.title));
        bundle.putInt("post_id",thisPost.getGuid());
        bundle.putString("post_title", String.valueOf(thisPost.getTitle()));
        analytics.logEvent("feed_comment",bundle);
        if (postKey.major==1) { // MMM
            // Without a complete forum login, a snackbar offers sign-in through ReplyClickListener
            // instead of opening the input.
            if (!AppConfig.isForumLoggedIn()) {
                Snackbar snackbar = Snackbar
                        .make(coordLayout, R.string.authenticate_required_to_add_comments, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.action_signin, new ReplyClickListener());
                snackbar.setActionTextColor(ContextCompat.getColor(coordLayout.getContext(),R.color.linkColor));
                snackbar.show();
            } else {
                coordLayout.findViewById(R.id.comment_RelativeLayout).setVisibility(View.VISIBLE);
                // Copies the comment id tag from the tapped reply button onto the shared send
                // button, so the send action knows which comment is being answered.
                coordLayout.findViewById(R.id.comment_button_send).setTag(R.id.commentID,view.getTag(R.id.commentID)); // this is one view, so should keep the tag

                EditText input = coordLayout.findViewById(R.id.comment_input);
                input.requestFocus();
            }
        } else { // treat comment as a post
            String articleUrl = thisPost.getLink();
            // Other feeds take comments on the article's own page, which is opened at the
            // "#comments" anchor.
            AppUtils.openUrl(view.getContext(), articleUrl + "#comments","",true,"comment");
        }
    }

    private void bindReply(Integer commentId) {
        // The tag is reset on each bind, so a recycled row replies to the comment it currently
        // shows.
        replyButton.setTag(R.id.commentID, commentId);
        replyButton.setOnClickListener(this::onReplyClicked);
    }

    View getItemView() {
        return this.itemView;
    }

    private class ReplyClickListener implements View.OnClickListener {
        /**
         * Snackbar action that starts the app's sign-in flow from the tapped view's context.
         */
        @Override
        public void onClick(View v) {
            AppUtils.startSignIn(v.getContext());

        }
    }
}
