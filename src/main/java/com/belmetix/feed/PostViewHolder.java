/*
 * Holds the views of one post row in a RecyclerView and binds them: title, date, description,
 * images, read colors, an optional top banner, and toggle icons for read, favorite and offline.
 * Each state binder stores the current postKey on its icon as a tag, so setPostKey must run before
 * applyReadState, applyFavoriteState or applyOfflineState for the tag to name the bound post. On a
 * click, the listener walks up to the RecyclerView and asks its PostsAdapter for the post with
 * that key. It then flips the flag and persists it through PostManager. When the active
 * MainActivity filter would now exclude the post, it removes the post from the adapter and asks
 * the activity to update its empty state.
 */
package com.belmetix.feed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import com.bumptech.glide.request.RequestOptions;

import timber.log.Timber;

class PostViewHolder extends RecyclerView.ViewHolder {

    private final View itemView;
    private final TextView titleView;
    private final TextView dateView;
    private final TextView descriptionView;
    private final ImageView imageView;
    private final ImageView feedIcon;
    private final ImageView favoriteIcon;
    private final ImageView offlineIcon;
    private final ImageView unreadIcon;
    private final ImageView closeBanner;
    private AdBannerController adLoader;
    private final CardView cardView;
    private final ImageView roundedCorner;
    private final TextView updateBadge;
    private final RelativeLayout bannerLayout;
    private final TextView bannerText;
    private String bannerValue;
    /**
     * This key stays in place until setPostKey is called. The state binders copy whichever key is
     * current at bind time into their icon tags.
     */
    private PostKey postKey = new PostKey(1, 0);

    PostViewHolder(View v) {
        super(v);
        feedIcon = v.findViewById(R.id.posts_listitem_feed_icon);
        titleView = v.findViewById(R.id.posts_listitem_title);
        dateView = v.findViewById(R.id.posts_listitem_date);
        descriptionView = v.findViewById(R.id.posts_listitem_description);
        imageView = v.findViewById(R.id.posts_listitem_image);
        favoriteIcon = v.findViewById(R.id.posts_listitem_favorite_icon);
        offlineIcon = v.findViewById(R.id.posts_listitem_Offline_icon);
        unreadIcon = v.findViewById(R.id.posts_listitem_MarkUnRead_icon);
        cardView = v.findViewById(R.id.posts_listitem_card_view);
        roundedCorner = v.findViewById(R.id.posts_listitem_rounded_bottom_corner);
        updateBadge = v.findViewById(R.id.posts_listitem_has_update);
        bannerLayout = v.findViewById(R.id.posts_listitem_banner);
        bannerText = v.findViewById(R.id.posts_listitem_banner_text);
        itemView = v;
        closeBanner = v.findViewById(R.id.close_top_banner);
        bannerValue = "";
    }

    /**
     * Returns the context directly when it is a MainActivity; otherwise it unwraps one
     * ContextWrapper layer. Any other context chain makes a cast throw ClassCastException.
     */
    private MainActivity getActivity(View v) {
        if (v.getContext() instanceof MainActivity) {
            return (MainActivity) v.getContext();
        }
        ContextWrapper wrapper = (ContextWrapper)v.getContext();
        return (MainActivity) wrapper.getBaseContext();
    }

    /**
     * Paints the read palette (light tan, grey text) or the unread palette (tan, bright brown
     * text) and wires the read toggle. The click handler repeats the same palette code, so
     * changing a color requires editing both places to keep the row consistent.
     */
    void applyReadState(boolean isRead) {
        int markUnReadIconType = AppUtils.getReadIcon(isRead);
        if (isRead) {
            this.cardView.setCardBackgroundColor(ContextCompat.getColor(this.cardView.getContext(), R.color.tan_light));
            this.imageView.setBackgroundColor(ContextCompat.getColor(this.cardView.getContext(), R.color.tan_light));
            this.roundedCorner.setImageDrawable(ContextCompat.getDrawable(this.cardView.getContext(), R.drawable.rounded_bottom_corner_light));
            this.titleView.setTextColor(ContextCompat.getColor(this.cardView.getContext(), R.color.grey_medium));
            this.descriptionView.setTextColor(ContextCompat.getColor(this.cardView.getContext(), R.color.grey_medium));
        } else {
            this.cardView.setCardBackgroundColor(ContextCompat.getColor(this.cardView.getContext(), R.color.tan));
            this.imageView.setBackgroundColor(ContextCompat.getColor(this.cardView.getContext(), R.color.tan));
            this.roundedCorner.setImageDrawable(ContextCompat.getDrawable(this.cardView.getContext(), R.drawable.rounded_bottom_corner));
            this.titleView.setTextColor(ContextCompat.getColor(this.cardView.getContext(), R.color.brown_bright));
            this.descriptionView.setTextColor(ContextCompat.getColor(this.cardView.getContext(), R.color.brown_bright));
        }
        this.unreadIcon.setImageDrawable(ContextCompat.getDrawable(unreadIcon.getContext(), markUnReadIconType));
        // The listener reads the key back from the tag at click time rather than capturing it. A
        // recycled holder that was rebound therefore acts on its newest post.
        this.unreadIcon.setTag(R.id.postID, postKey);
        this.unreadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView imageView = (ImageView)view;
                // The post is looked up through the adapter on every click. If findPost returns
                // null, for example because the post has left the adapter's list, the 'could not
                // find' toast is shown instead.
                RecyclerView rv = AppUtils.findRecyclerView(view.getParent());
                PostKey postKey = (PostKey)imageView.getTag(R.id.postID);
                PostsAdapter adapter = (PostsAdapter) rv.getAdapter();
                RssPost post = (adapter != null)? adapter.findPost(postKey) : null;
                if (post != null) {
                    // The flag is toggled first and the code then branches on the new value, so
                    // true here means the user has just marked the post read.
                    post.setRead(!post.isRead());

                    MainActivity frontActivity = getActivity(imageView);
                    if (post.isRead()) {
                        PostManager.setPostRead(imageView.getContext(), frontActivity.analytics, post, false);
                        // Under the unread filter, a newly read post no longer belongs in the
                        // list. It is removed rather than recolored, and the activity is then
                        // asked to update its empty state.
                        if (frontActivity.filter.equals("unread")) {
                            adapter.removePost(post);
                            frontActivity.updateEmptyState();
                        } else {
                            cardView.setCardBackgroundColor(ContextCompat.getColor(cardView.getContext(), R.color.tan_light));
                            PostViewHolder.this.imageView.setBackgroundColor(ContextCompat.getColor(cardView.getContext(), R.color.tan_light));
                            roundedCorner.setImageDrawable(ContextCompat.getDrawable(cardView.getContext(), R.drawable.rounded_bottom_corner_light));
                            titleView.setTextColor(ContextCompat.getColor(cardView.getContext(), R.color.grey_medium));
                            descriptionView.setTextColor(ContextCompat.getColor(cardView.getContext(), R.color.grey_medium));
                        }
                    } else {
                        PostManager.setPostUnread(imageView.getContext(), frontActivity.analytics, post);
                        // This is the mirror case: under the recently-read filter, a post that
                        // becomes unread is dropped from the list.
                        if (frontActivity.filter.equals("recentlyread")) {
                            adapter.removePost(post);
                            frontActivity.updateEmptyState();
                        } else {
                            cardView.setCardBackgroundColor(ContextCompat.getColor(cardView.getContext(), R.color.tan));
                            PostViewHolder.this.imageView.setBackgroundColor(ContextCompat.getColor(cardView.getContext(), R.color.tan));
                            roundedCorner.setImageDrawable(ContextCompat.getDrawable(cardView.getContext(), R.drawable.rounded_bottom_corner));
                            titleView.setTextColor(ContextCompat.getColor(cardView.getContext(), R.color.brown_bright));
                            descriptionView.setTextColor(ContextCompat.getColor(cardView.getContext(), R.color.brown_bright));
                        }
                    }
                    // The toast text and the icon follow the post's new state, and they are set
                    // even after the post has been removed from the adapter.
                    int messageId = post.isRead() ? R.string.marked_article_read : R.string.marked_article_unread;
                    Toast.makeText(imageView.getContext(), imageView.getContext().getText(messageId), Toast.LENGTH_SHORT).show();
                    Timber.d("set post read %b", post.isRead());
                    int readIconType = AppUtils.getReadIcon(post.isRead());
                    imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), readIconType));
                } else {
                    Toast.makeText(imageView.getContext(), "Could not find article in current view", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows either a dismissible text banner or an ad banner in the row's banner area. A text
     * banner is suppressed when its value equals, ignoring case, the last text dismissed through
     * the close icon, which is stored under LAST_TOP_BANNER_TEXT. The whole area is GONE only when
     * neither text nor ad is to be shown.
     */
    void bindBanner(boolean visible, boolean showAdBanner, String value, String target) {
        // The value is stored before the ad branch can blank it, so a dismissal records the
        // original text.
        this.bannerValue = value;
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) bannerLayout.getLayoutParams();
        if (visible) {
            String lastBannerText = AppUtils.getPreferenceString("LAST_TOP_BANNER_TEXT", "");
            if (value.equalsIgnoreCase(lastBannerText)) {
                visible = false;
            }
        }
        // Visibility is computed after the dismissal check and before the ad branch. For example,
        // visible=true with the text already dismissed and showAdBanner=false gives GONE.
        int visibility = (!visible && !showAdBanner) ? View.GONE : View.VISIBLE;
        ImageView close = bannerLayout.findViewById(R.id.close_top_banner);
        RelativeLayout adLayout = bannerLayout.findViewById(R.id.post_listitem_adview);
        if (close != null)
            close.setVisibility(showAdBanner ? View.GONE : View.VISIBLE);
        // The ad path runs only when the layout contains the ad container. It hides the close
        // icon, starts a new AdBannerController on every bind, and clears the banner text so only
        // the ad shows.
        if (adLayout != null) {
            if (showAdBanner) {
                bannerLayout.setPadding(0, 0, 0, 0);
                close.setVisibility(View.GONE);
                adLayout.setVisibility(View.VISIBLE);
                adLoader = new AdBannerController();
                String adUnit = "ca-app-pub-0000000000000000/0000000000";
                adLoader.start(bannerLayout.getContext(), adUnit, adLayout, "");
                value = "";
            } else {
                adLayout.setVisibility(View.GONE);
            }
        }
        // Click handling is attached only to a text banner that survived the dismissal check. When
        // both flags are true, the padding set here replaces the zero padding set in the ad
        // branch.
        if (visible) {
            layoutParams.topMargin = 1;
            bannerLayout.setPadding(0, 6, 0, 6);
            bannerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context c = view.getContext();
                    if (c instanceof MainActivity) {
                        int navId = 0;
                        // Maps a named target to a navigation id; an unmatched target leaves navId
                        // at 0.
                        switch (target) {
                            case "Settings":
                                navId = R.id.nav_settings;
                                break;
                            case "Support":
                                navId = R.id.nav_support;
                                break;
                            case "Support_Dialog":
                                navId = R.id.support_dialog;
                                break;
                            case "AddFeed":
                                navId = R.id.feedselect_dialog;
                                break;
                            case "FICalculator":
                                navId = R.id.nav_fi_calculator;
                                break;
                            case "SavingsAccelerator":
                                navId = R.id.nav_savings_accelerator;
                                break;
                            case "About":
                                navId = R.id.nav_about;
                                break;
                            case "Recommendations":
                                navId = R.id.nav_recommendations;
                                break;
                        }
                        // A known target navigates. Otherwise, a target containing 'url: ' opens
                        // the text left after that marker is removed, so 'url: page' opens 'page'.
                        // Any other non-empty target is shown as a toast.
                        if (navId > 0) {
                            ((MainActivity)c).onNavItemSelected(navId, true);
                        } else if (target.contains("url: ")) {
                            AppUtils.openUrlWithRecommendation(view.getContext(), target.replace("url: ", ""), "topBanner");
                        } else {
                            Timber.w("Banner has been clicked but default value found: %s", target);
                            if (!target.isEmpty()) {
                                Toast.makeText(view.getContext(), target, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
            // Dismissing hides the banner and records its text, so later binds with the same text
            // keep it hidden.
            closeBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bannerLayout.setVisibility(View.GONE);
                    AppUtils.setPreferenceString("LAST_TOP_BANNER_TEXT", bannerValue);
                }
            });
        }
        bannerText.setText(value);
        bannerLayout.setVisibility(visibility);
    }

    /**
     * Cuts the description at the first 'The post <a rel' marker, but only when the marker appears
     * after position 0. The remaining text is rendered from HTML.
     */
    void setDescription(String value) {
        int i = value.indexOf("The post <a rel");
        if (i > 0) {
            value = value.substring(0, i);
        }
        Spanned s = AppUtils.htmlToSpanned(value);
        descriptionView.setText(s);
    Configuration cc = getItemView().getResources().getConfiguration();
        // The description shows only on screens at least 580dp wide. A 411dp phone hides it; a
        // 600dp tablet shows it.
        if (cc.screenWidthDp < 580) {
            descriptionView.setVisibility(View.GONE);
        }
        else {
            descriptionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the favorite icon and wires its toggle. Unlike the read toggle, the new state is
     * computed once into isFavorite and used for the icon, the persistence call and the toast.
     * Only removing a favorite can take the post out of the list, and only while the favorites
     * filter is active.
     */
    void applyFavoriteState(boolean isFavorite) {
        int type = AppUtils.getFavoriteIcon(isFavorite);
        this.favoriteIcon.setImageDrawable(ContextCompat.getDrawable(favoriteIcon.getContext(), type));
        this.favoriteIcon.setTag(R.id.postID, postKey);
        this.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView imageView = (ImageView)view;
                RecyclerView rv = AppUtils.findRecyclerView(view.getParent());
                PostKey postKey = (PostKey)imageView.getTag(R.id.postID);
                PostsAdapter adapter = (PostsAdapter) rv.getAdapter();
                RssPost post = (adapter != null)? adapter.findPost(postKey) : null;
                if (post != null) {
                    boolean isFavorite = !post.isFavorite();
                    post.setFavorite(isFavorite);
                    int favoriteIconType = AppUtils.getFavoriteIcon(isFavorite);
                    imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), favoriteIconType));

                    MainActivity frontActivity = getActivity(imageView);
                    if (isFavorite) {
                        PostManager.setPostFavorite(imageView.getContext(), frontActivity.analytics, post);
                    } else {
                        PostManager.setPostNotFavorite(imageView.getContext(), frontActivity.analytics, post);
                        if (frontActivity.filter.equals("favorites")) {
                            PostsAdapter currentAdapter = (PostsAdapter)rv.getAdapter();
                            currentAdapter.removePost(post);
                            frontActivity.updateEmptyState();
                        }
                    }
                    int messageId = isFavorite ? R.string.marked_favorite_article : R.string.removed_favorite_article;
                    Toast.makeText(imageView.getContext(), imageView.getContext().getText(messageId), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(imageView.getContext(), "Could not find article in current view", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A type of 1 shows the bundled logo instead of loading the URL. Both branches skip the disk
     * cache, prefer RGB_565 decoding, request a circle crop and add a RoundedCorners(20)
     * transform.
     */
    void loadIcon(RequestManager requestManager, String imageUrl, int type) {
        RequestOptions options = new RequestOptions().format(DecodeFormat.PREFER_RGB_565).diskCacheStrategy(DiskCacheStrategy.NONE).circleCrop();
        if (type == 1)
            requestManager.load(R.drawable.logo_200_square_small).apply(options).transform (new RoundedCorners(20)).into(feedIcon);
        else
            requestManager.load(imageUrl).apply(options).transform (new RoundedCorners(20)).into(feedIcon);
    }

    /**
     * Loads the post image at three quarters of its size with no disk cache. On error it shows the
     * image-not-supported drawable.
     */
    void loadImage(RequestManager requestManager, String imageUrl) {
        int imageResourceId = R.drawable.ic_image_not_supported;
        RequestOptions options = new RequestOptions().error(imageResourceId).format(DecodeFormat.PREFER_RGB_565).sizeMultiplier(0.75f).diskCacheStrategy(DiskCacheStrategy.NONE).circleCrop();
        requestManager.load(imageUrl).apply(options).into(imageView);
    }

    /**
     * The network check comes before the post lookup, so turning offline storage either on or off
     * requires a connection.
     */
    void applyOfflineState( boolean isOffline) {
        int offlineType = AppUtils.getCloudIcon(isOffline);
        this.offlineIcon.setImageDrawable(ContextCompat.getDrawable(offlineIcon.getContext(), offlineType));
        this.offlineIcon.setTag(R.id.postID, postKey);
        this.offlineIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView imageView = (ImageView)view;
                if (AppUtils.isNetworkConnected(imageView.getContext())) {
                    RecyclerView rv = AppUtils.findRecyclerView(view.getParent());
                    PostKey postKey = (PostKey)imageView.getTag(R.id.postID);
                    PostsAdapter adapter = (PostsAdapter) rv.getAdapter();
                    RssPost post = (adapter != null)? adapter.findPost(postKey) : null;
                    if (post != null) {
                        MainActivity frontActivity = getActivity(imageView);
                        // This condition short-circuits. A post that is already offline goes
                        // straight to removal. A post that is not offline is saved through
                        // makeOffline, and its state changes only if that call returns true; on
                        // false nothing changes and no toast is shown.
                        if (post.isOffline() || new PostManager().makeOffline(imageView.getContext(), frontActivity.analytics, post)) {
                            if (post.isOffline()) {
                                PostManager.setPostNotOffline(imageView.getContext(), frontActivity.analytics, post);
                                if (frontActivity.filter.equals("offline")) {
                                    PostsAdapter currentAdapter = (PostsAdapter)rv.getAdapter();
                                    currentAdapter.removePost(post);
                                    frontActivity.updateEmptyState();
                                }
                            }
                            // The flag is flipped after persisting, so the removal branch above
                            // still sees the old state.
                            post.setOffline(!post.isOffline());
                            int imageType = AppUtils.getCloudIcon(post.isOffline());
                            imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), imageType));
                            int messageId = post.isOffline() ? R.string.article_available_offline : R.string.removed_offline_article;
                            Toast.makeText(imageView.getContext(), imageView.getContext().getText(messageId), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(imageView.getContext(), "Could not find article in current view", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(imageView.getContext(),
                            imageView.getContext().getString(R.string.function_requires_network_connection),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows the SQL date string in the short format produced by AppUtils.
     */
    void setDate(String lastUpdateDate) {
        dateView.setText(AppUtils.formatSqlDateShort(lastUpdateDate));
    }

    void setPostKey(PostKey postKey) {
        this.postKey = postKey;
    }

    void setTitle(String value) {
        Spanned s = AppUtils.htmlToSpanned(value);
        titleView.setText(s);
    }

    View getItemView() {
        return itemView;
    }

    /**
     * INVISIBLE is used rather than GONE so the badge keeps its space and the row layout does not
     * shift when the badge toggles.
     */
    void setUpdateVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        updateBadge.setVisibility(visibility);
    }
}
