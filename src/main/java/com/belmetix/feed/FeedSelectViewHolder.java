/*
 * Binds one Feed row in FeedSelectDialog's list: title, description, icon, visibility and
 * subscription icons, tag chips and an expandable details section. bind stores the feed in
 * feedItem, which every click handler and the later callbacks read, and it always closes the
 * details. Tapping the visible icon flips visibility at once and tells the adapter and
 * FeedManager; it may also subscribe the feed by clicking subscribedIcon. Tapping the subscription
 * icon needs network and calls FeedManager, whose callbacks update the dialog's adapter and filter
 * chips. Opening the details fills the stats and requests the feed's recent articles for three
 * slots.
 */
package com.belmetix.feed;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

class FeedSelectViewHolder extends RecyclerView.ViewHolder {

    private final TextView descriptionText;
    private final TextView titleText;
    private final ImageView visibleIcon;
    private final ImageView subscribedIcon;
    private final ImageView iconImage;
    private final ImageView expandIcon;
    private final ConstraintLayout topLayout;
    private final ConstraintLayout expandedLayout;
    private final ChipGroup tagsGroup;
    /**
     * Refers to the same view as RecyclerView.ViewHolder's itemView and is handed out through
     * getItemView.
     */
    private final View itemView;
    /**
     * Null until bind receives a non-null feed. The toggle handlers do nothing while it is null,
     * but populateDetails reads it without a check.
     */
    private Feed feedItem;
    private final View borderView;
    private final ImageView article1Image;
    private final ImageView article2Image;
    private final ImageView article3Image;
    private final TextView article1Text;
    private final TextView article2Text;
    private final TextView article3Text;
    private final ImageView authorImage;
    private final TextView authorText;
    private final TextView statsCountText;
    private final TextView statsReadText;
    private final TextView statsFavText;
    private final TextView statsFrequencyText;
    private final TextView statsLongevityText;

    FeedSelectViewHolder(View itemView) {
        super(itemView);
        descriptionText = itemView.findViewById(R.id.feedselect_listitem_description);
        titleText = itemView.findViewById(R.id.feedselect_listitem_title);
        visibleIcon = itemView.findViewById(R.id.feedselect_listitem_visible_icon);
        subscribedIcon = itemView.findViewById(R.id.feedselect_listitem_subscribed_icon);
        iconImage = itemView.findViewById(R.id.feedselect_listitem_icon);
        iconImage.setClipToOutline(true);
        expandIcon = itemView.findViewById(R.id.feedselect_listitem_expand_icon);
        topLayout = itemView.findViewById(R.id.feedselect_listitem_topLayout);
        expandedLayout = itemView.findViewById(R.id.feedselect_listitem_expanded_details);
        tagsGroup = itemView.findViewById(R.id.feedselect_listitem_tags);
        borderView = itemView.findViewById(R.id.feedselect_listitem_border);
        article1Image = itemView.findViewById(R.id.feedselect_listitem_article1_image);
        article2Image = itemView.findViewById(R.id.feedselect_listitem_article2_image);
        article3Image = itemView.findViewById(R.id.feedselect_listitem_article3_image);
        article1Image.setClipToOutline(true);
        article2Image.setClipToOutline(true);
        article3Image.setClipToOutline(true);
        article1Text = itemView.findViewById(R.id.feedselect_listitem_article1_text);
        article2Text = itemView.findViewById(R.id.feedselect_listitem_article2_text);
        article3Text = itemView.findViewById(R.id.feedselect_listitem_article3_text);
        authorImage = itemView.findViewById(R.id.feedselect_listitem_author_image);
        authorImage.setClipToOutline(true);
        authorText = itemView.findViewById(R.id.feedselect_listitem_author_text);
        statsCountText = itemView.findViewById(R.id.feedselect_listitem_stats_count_text);
        statsReadText = itemView.findViewById(R.id.feedselect_listitem_stats_read_text);
        statsFavText = itemView.findViewById(R.id.feedselect_listitem_stats_fav_text);
        statsFrequencyText = itemView.findViewById(R.id.feedselect_listitem_stats_frequency_text);
        statsLongevityText = itemView.findViewById(R.id.feedselect_listitem_stats_longevity_text);
        this.itemView = itemView;
    }

    private void toggleVisible(final FeedSelectDialog feedSelectDialog, final com.bumptech.glide.RequestManager imageLoader, View v) {
        if (feedItem != null) {
            // The new state is written to the feed and the adapter at once, before FeedManager
            // reports back.
            final boolean visible = !feedItem.visible;
            feedItem.visible = visible;
            if (visible) {
                // The loading indicator is shown only when the feed becomes visible, which matches
                // onVisibilityResult calling onArticlesUpToDate only in that case.
                feedSelectDialog.showLoading(feedItem.articleCount);
            }
            feedSelectDialog.adapter.updateChecked(feedItem.id, visible);
            FeedManager.updateFeedVisibility(v.getContext(), feedItem.id, visible, new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message message) {return onVisibilityResult(visible, feedSelectDialog, message);}
            });
            // Border, icon and tint follow the new state with the same mapping bind uses:
            // brown_bright when on, colorAccent when off.
            borderView.setBackground(feedSelectDialog.getDrawable(borderDrawableRes(visible)));
            imageLoader.load(subscribeIconRes(visible)).into(visibleIcon);
            androidx.core.widget.ImageViewCompat.setImageTintList(visibleIcon,
                    ColorStateList.valueOf(ContextCompat.getColor(visibleIcon.getContext(), visible ? R.color.brown_bright : R.color.colorAccent)));
            // Making an unsubscribed feed visible also subscribes it, through the same click path
            // with its network check. On success, onSubscribeDone refreshes the filter chips, so
            // they are refreshed here only in the other cases, offline among them.
            if (visible && !feedItem.subscribed) {
                subscribedIcon.callOnClick();
                // When the network check passes, toggleSubscribed sets feedItem.subscribed before
                // it returns. A value still false here therefore means the toast path ran.
                if (!feedItem.subscribed) feedSelectDialog.updateFilterChips();
            }
            else {
                feedSelectDialog.updateFilterChips();
            }
        }
    }

    private static boolean onVisibilityResult(boolean visible,
                                              FeedSelectDialog feedSelectDialog,
                                              Message message) {
        // arg1 and arg2 of the FeedManager message are passed on unchanged. Returning true tells
        // Handler the message is handled.
        if (visible) feedSelectDialog.onArticlesUpToDate(message.arg1, message.arg2);
        return true;
    }

    /**
     * Marks the feed the request was sent for, even when the holder was rebound to another feed
     * in the meantime.
     */
    private boolean onSubscribeDone(FeedSelectDialog feedSelectDialog, Feed feed, Message message) {
        feedSelectDialog.adapter.updateSelected(feed.id, true);
        feedSelectDialog.updateFilterChips();
        feedSelectDialog.refreshFeed(feed);
        return true;
    }

    /**
     * Unlike onSubscribeDone, this does not refresh the feed; it only clears the adapter's
     * selected mark for the feed the request was sent for and refreshes the chips.
     */
    private boolean onUnsubscribeDone(FeedSelectDialog feedSelectDialog, Feed feed, Message message) {
        feedSelectDialog.adapter.updateSelected(feed.id, false);
        feedSelectDialog.updateFilterChips();
        return true;
    }

    private void toggleSubscribed(final FeedSelectDialog feedSelectDialog, com.bumptech.glide.RequestManager imageLoader, View v) {
        // Offline, only a toast appears; the feed, icons and adapter stay unchanged.
        if (AppUtils.isNetworkConnected(v.getContext())) {
            if (feedItem != null) {
                // The final copy lets the callbacks act on the feed that was clicked even if
                // feedItem changes before they run.
                final Feed feed = feedItem;
                boolean subscribed = !feedItem.subscribed;
                Handler.Callback callback;
                if (subscribed) {
                    callback = new Handler.Callback() {
                        @Override
                        public boolean handleMessage(@NonNull Message message) {
                            return onSubscribeDone(feedSelectDialog, feed, message);
                        }
                    };
                    FeedManager.subscribeToFeed(v.getContext(), feedItem, callback);
                }
                else {
                    callback = new Handler.Callback() {
                        @Override
                        public boolean handleMessage(@NonNull Message message) {
                            return onUnsubscribeDone(feedSelectDialog, feed, message);
                        }
                    };
                    FeedManager.unsubscribeFromFeed(v.getContext(), feedItem, callback);
                }
                // The flag and icon change right after the request is sent. The adapter's selected
                // state changes only when the callback arrives.
                feedItem.subscribed = subscribed;
                androidx.core.widget.ImageViewCompat.setImageTintList(subscribedIcon,
                        ColorStateList.valueOf(ContextCompat.getColor(subscribedIcon.getContext(), subscribed ? R.color.brown_bright : R.color.colorAccent)));
                imageLoader.load(notificationIconRes(subscribed)).into(subscribedIcon);
            }
        }
        else {
            Toast.makeText(v.getContext(), "Network is required", Toast.LENGTH_SHORT).show();
        }
    }

    // A true flag forces the details closed; otherwise the current state is toggled.
    void setDetailsExpanded(FeedSelectDialog feedSelectDialog, boolean expanded) {
        // The same params are set back unchanged; setLayoutParams makes topLayout request a new
        // layout after the visibility change.
        ViewGroup.LayoutParams p = topLayout.getLayoutParams();
        if (expanded || expandedLayout.getVisibility() == View.VISIBLE) {
            expandedLayout.setVisibility(View.GONE);
            expandIcon.setImageResource(R.drawable.ic_expand_more_black_24dp);
        }
        else {
            expandedLayout.setVisibility(View.VISIBLE);
            expandIcon.setImageResource(R.drawable.ic_expand_less_black_24dp);
            // The details are refilled, and a new article request is sent, every time the section
            // opens.
            populateDetails(feedSelectDialog);
        }
        topLayout.setLayoutParams(p);
    }

    void populateDetails(final FeedSelectDialog feedSelectDialog) {
        // Needs feedItem set. In this file it is reached only from the open branch of
        // setDetailsExpanded, and bind passes true, which takes the close branch, so an unbound
        // row never gets here through bind.
        statsCountText.setText(AppUtils.formatCount(feedItem.articleCount));
        statsFrequencyText.setText(frequencyLabel(feedItem.yearlyPostCount));
        double years = AppUtils.yearsBetweenStrings(feedItem.sourceUrl, feedItem.sourceName);
        // The plural follows the printed, rounded value. For example, 2.3 prints "2 years" and 1.3
        // prints "1 year".
        String y = Math.round(years) > 1 ? "s" : "";
        statsLongevityText.setText(String.format(Locale.US, "%.0f year%s",
                years, y));
        statsReadText.setText(AppUtils.formatCount(feedItem.readCount));
        statsFavText.setText(AppUtils.formatCount(feedItem.favoriteCount));
        // The first category, or an empty string when there are none, is shown in authorText.
        String category = feedItem.categories.length > 0 ? feedItem.categories[0] : "";
        authorText.setText(category);
        String author = feedItem.topicsA.length > 0 ? feedItem.topicsA[0] : "";
        // The avatar URL comes from the first topicsA entry, or an empty string when there is
        // none, at size 48.
        String gravatarUrl = AppUtils.getGravatarUrl(feedSelectDialog, author, 48);
        com.bumptech.glide.Glide.with(feedSelectDialog).load(gravatarUrl).into(authorImage);
        // All three slots show the feed icon until the article request replies.
        article1Image.setImageDrawable(iconImage.getDrawable());
        article2Image.setImageDrawable(iconImage.getDrawable());
        article3Image.setImageDrawable(iconImage.getDrawable());
        final Feed feed = feedItem;
        // Asks for alerts of this single feed id with "PubDate" as the sort key. The reply arrives
        // later through the callback.
        RemoteDbRequests.sendFeedAlerts(feedSelectDialog, new int[]{feedItem.id}, true, "PubDate", new RemoteCallback() {
            @Override
            public void onSuccess(final String response) {
                // A row rebound to another feed in the meantime keeps that feed's details.
                if (feed != feedItem) return;
                try {
                    JSONArray json = new JSONArray(response);
                    final ImageView[] articleImage = {article1Image, article2Image, article3Image};
                    TextView[] articleText = {article1Text, article2Text, article3Text};
                    // At most three articles are shown, since there are only three slots. With
                    // fewer results, the unused slots are left blank.
                    int count = 3;
                    int picSize = 100;
                    ArrayList<RssPost> notInfoList = new ArrayList<>(10);
                    for (int i=0; i<json.length(); i++) {
                        JSONObject jO = json.optJSONObject(i);
                        if (jO != null) {
                            RssPost nI = new RssPost(jO);
                            notInfoList.add(nI);
                        }
                    }
                    // Sorts descending by pub date because o2 is compared to o1, so the newest
                    // post lands in slot 0.
                    Collections.sort(notInfoList, new Comparator<RssPost>() {
                        @Override
                        public int compare(RssPost o1, RssPost o2) {
                            return o2.getPubDate().compareTo(o1.getPubDate());
                        }
                    });
                    // Zero to two posts shrink count to the list size; three or more keep 3. For
                    // example, 5 posts fill all slots, while 2 posts fill slots 0 and 1 and blank
                    // slot 2.
                    if (notInfoList.size() <= 2) {
                        count = notInfoList.size();
                    }
                    // If an article avatar fails to load, Glide shows the feed icon in its place.
                    RequestOptions articleRequestOptions = new RequestOptions().error(iconImage.getDrawable());
                    for (int i = 0; i< count; i++) {
                        articleImage[i].setClipToOutline(true);
                        // Glide.with throws for a destroyed activity, so the image load is skipped
                        // then, while the title text is still set.
                        if (!feedSelectDialog.isDestroyed())
                            ( com.bumptech.glide.Glide.with(feedSelectDialog)
                                .load(notInfoList.get(i).getAvatarUrl())
                                .apply(articleRequestOptions)
                                .override(picSize, picSize)).into(articleImage[i]);
                        articleText[i].setText(AppUtils.htmlToSpanned(notInfoList.get(i).getTitle()));
                    }
                    // Only the texts are cleared. The images in unused slots keep the feed icon
                    // set before the request.
                    for (int i = count; i < 3; i++) articleText[i].setText("");
                }
                catch (JSONException e) {
                    // On a parse failure the slots keep the placeholder icons and their earlier
                    // texts.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMessage) {
                // Only logged. The images keep the feed icon, and the texts keep whatever they
                // showed before.
                Timber.e("Failed to load article in feed details");
            }
        });
    }

    void bind(final FeedSelectDialog feedSelectDialog, final com.bumptech.glide.RequestManager imageLoader, final Feed feed) {
        if (feed != null) {
            // With a null feed nothing here runs, but the details are still closed below.
            feedItem = feed;
            titleText.setText(feedItem.title);
            descriptionText.setText(feedItem.description);
            // Glide rounds the icon's corners by 12 px through the RoundedCorners transform.
            int cornerRadiusPx = 12;
            ( imageLoader.load(feedItem.iconUrl)
                    .transform(new com.bumptech.glide.load.resource.bitmap.RoundedCorners(cornerRadiusPx))).into(iconImage);
            imageLoader.load(notificationIconRes(feed.subscribed)).into(subscribedIcon);
            imageLoader.load(subscribeIconRes(feed.visible)).into(visibleIcon);
            androidx.core.widget.ImageViewCompat.setImageTintList(visibleIcon,
                    ColorStateList.valueOf(ContextCompat.getColor(visibleIcon.getContext(), feed.visible ? R.color.brown_bright : R.color.colorAccent)));
            androidx.core.widget.ImageViewCompat.setImageTintList(subscribedIcon,
                    ColorStateList.valueOf(ContextCompat.getColor(subscribedIcon.getContext(), !feed.subscribed ? R.color.colorAccent : R.color.brown_bright)));
            borderView.setBackground(feedSelectDialog.getDrawable(borderDrawableRes(feed.visible)));
            // Listeners are replaced on each bind, so each captures the current dialog and image
            // loader.
            expandIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {onExpandClick(feedSelectDialog, v);}
            });
            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {onTitleClick(feedSelectDialog, v);}
            });
            descriptionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {onDescriptionClick(feedSelectDialog, v);}
            });
            iconImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {onIconClick(feedSelectDialog, v);}
            });
            expandedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {onDetailsClick(feedSelectDialog, v);}
            });
            visibleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleVisible(feedSelectDialog, imageLoader, v);
                }
            });
            subscribedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {toggleSubscribed(feedSelectDialog, imageLoader, v);}
            });
            // Chips are rebuilt on each bind; removing all views first drops the previous feed's
            // chips.
            tagsGroup.removeAllViews();
            for (String tag : feedItem.tags){
                // Tags shorter than 6 characters get the small padding. For example, "tech" (4) is
                // small and "science" (7) is big.
                int chipPadding = tag.length() < 6 ? R.dimen.chip_padding_small_words : R.dimen.chip_padding_big_words;
                Chip filterChip = new Chip(tagsGroup.getContext());
                ChipDrawable drawable = ChipDrawable.createFromAttributes(feedSelectDialog,null,0,R.style.MMMColors_MaterialComponents_Chip_Filter);
                filterChip.setChipDrawable(drawable);
                filterChip.setChipIcon(null);
                filterChip.setCheckedIcon(null);
                filterChip.setCloseIcon(null);
                filterChip.setEnsureMinTouchTargetSize(false);
                filterChip.setCheckable(true);
                filterChip.setClickable(true);
                filterChip.setCheckedIconVisible(false);
                filterChip.setChipStartPaddingResource(chipPadding);
                filterChip.setChipEndPaddingResource(chipPadding);
                // A chip starts checked when the dialog's selectedFilters already holds its tag,
                // and a click hands the chip view to addFilter.
                filterChip.setChecked(feedSelectDialog.selectedFilters.contains(tag));
                filterChip.setOnClickListener( feedSelectDialog::addFilter );
                filterChip.setText(tag);
                tagsGroup.addView(filterChip);
            }
        }
        // Runs even for a null feed. true always takes the close branch, so a recycled row never
        // shows the previous feed's details open.
        setDetailsExpanded(feedSelectDialog, true);
    }

    private String frequencyLabel(int yearlyPostCount) {
        // Maps posts per year to a label. For example, 0 or less gives "Inactive", 12 gives
        // "Monthly", 52 gives "Weekly" and 100 gives "2x Weekly".
        if (yearlyPostCount < 1) { return "Inactive"; }
        else if (yearlyPostCount < 9) { return "Infrequent"; }
        else if (yearlyPostCount < 20) { return "Monthly"; }
        else if (yearlyPostCount < 36) { return "2x Monthly"; }
        else if (yearlyPostCount < 78) { return "Weekly"; }
        else if (yearlyPostCount < 136) { return "2x Weekly"; }
        else { return "Frequent"; }
    }

    private int notificationIconRes(boolean subscribed) {
        return subscribed ? R.drawable.ic_notifications_white_24dp : R.drawable.ic_notifications_off_white_24dp;
    }
    private int subscribeIconRes(boolean visible) {
        return visible ? R.drawable.ic_remove_circle_black_24dp : R.drawable.ic_add_circle_black_24dp;
    }
    private int borderDrawableRes(boolean visible) {
        return visible ? R.drawable.feedselect_border_filled : R.drawable.feedselect_border;
    }
    private void onExpandClick(FeedSelectDialog feedSelectDialog, View v) {
        collapse(feedSelectDialog);
    }
    private void onTitleClick(FeedSelectDialog feedSelectDialog, View v) {
        collapse(feedSelectDialog);
    }

    private void onDescriptionClick(FeedSelectDialog feedSelectDialog, View v) {
        collapse(feedSelectDialog);
    }
    private void onIconClick(FeedSelectDialog feedSelectDialog, View v) {
        collapse(feedSelectDialog);
    }
    private void onDetailsClick(FeedSelectDialog feedSelectDialog, View v) {
        collapse(feedSelectDialog);
    }

    /**
     * Passes false, so setDetailsExpanded toggles: a closed section opens and reloads its details,
     * and an open one closes. All five row click handlers call this.
     */
    void collapse(FeedSelectDialog feedSelectDialog) {
        setDetailsExpanded(feedSelectDialog, false);
    }

    View getItemView() {
        return itemView;
    }
}
