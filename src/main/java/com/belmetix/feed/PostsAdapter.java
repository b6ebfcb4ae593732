/*
 * Shows posts in a RecyclerView, keeping them in a SortedList whose callback orders them and
 * forwards each insert, move, change and removal to the matching adapter notification. The order
 * comes from sortOrder and sortDescending, and the frozen flag makes every pair compare as equal.
 * Banner settings come from Firebase Remote Config, read once in the constructor, and
 * onBindViewHolder decides for each row whether a banner shows. A tap on a row updates its read
 * icon and opens the post in SwipeReaderActivity, hosted by MainActivity.
 */
package com.belmetix.feed;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.bumptech.glide.RequestManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

class PostsAdapter extends RecyclerView.Adapter<PostViewHolder> {

    private final RequestManager glide;
    private boolean sortDescending;
    private String sortOrder;
    private String topBanner;
    private String topBannerTouchUrl;
    private int bannerInterval;
    private int bannerOffset;
    private SortedList<RssPost> sortedPosts;
    /**
     * While true, compare returns 0 for every pair, so posts added meanwhile are not placed by
     * date or read time.
     */
    boolean frozen = false;

    PostsAdapter(RequestManager requestManager, RssPost[] values, boolean descending, String order) {
        glide = requestManager;

        sortDescending = descending;
        sortOrder = order;

        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        topBanner = remoteConfig.getString("top_banner");
        topBannerTouchUrl = remoteConfig.getString("top_banner_ontouch");
        // The value is read as "offset.interval": "6.7" gives offset 6 and interval 7, the same as
        // the defaults. A value without exactly two dot-separated parts keeps the defaults, and a
        // non-numeric part throws NumberFormatException from the constructor.
        String bannerDivisor = remoteConfig.getString("banner_divisor");
        bannerInterval = 7;
        bannerOffset = 6;
        if (bannerDivisor.contains(".")) {
            String[] ohBrother = bannerDivisor.split("\\.");
            if (ohBrother.length == 2) {
                bannerOffset = Integer.parseInt(ohBrother[0]);
                bannerInterval = Integer.parseInt(ohBrother[1]);
            }
        }

        sortedPosts = new SortedList<>(RssPost.class, new SortedList.Callback<RssPost>() {
                    @Override
                    public int compare(RssPost a, RssPost b) {
                        if (frozen)
                            return 0;

                        // sortOrder "recentlyread" compares LastRead and any other value compares
                        // PubDate. The descending branch swaps the operands.
                        if (sortDescending) {
                            if (sortOrder.equals("recentlyread"))
                                return b.getLastRead().compareTo(a.getLastRead());
                            else
                                return b.getPubDate().compareTo(a.getPubDate());
                        } else {
                            if (sortOrder.equals("recentlyread"))
                                return a.getLastRead().compareTo(b.getLastRead());
                            else
                                return a.getPubDate().compareTo(b.getPubDate());
                        }
                    }

                    @Override
                    public void onMoved(int fromPosition, int toPosition) {
                        notifyItemMoved(fromPosition, toPosition);
                    }

                    @Override
                    public void onInserted(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public void onRemoved(int position, int count) {
                        notifyItemRangeRemoved(position, count);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeChanged(position, count);
                    }

                    // Items match by GUID, but contents match only for the very same instance.
                    // Re-adding a fresh object with an existing GUID is therefore reported through
                    // onChanged and rebinds the row.
                    @Override
                    public boolean areItemsTheSame(RssPost a, RssPost b) {
                        return a.getGuid().equals(b.getGuid());
                    }

                    @Override
                    public boolean areContentsTheSame(RssPost a, RssPost b) {
                        return (a == b);
                    }
                }
        );

        sortedPosts.addAll(values);
    }

    void setPosts(RssPost[] posts, boolean doClear) {
            // The clear runs before the batch, so its removal is dispatched at once. Only the
            // additions are batched, and notifyDataSetChanged then redraws every row.
            if (doClear)
                sortedPosts.clear();

        sortedPosts.beginBatchedUpdates();
        sortedPosts.addAll(posts);
        sortedPosts.endBatchedUpdates();

        notifyDataSetChanged();
    }

    void clear() {
        sortedPosts.clear();
        notifyDataSetChanged();
    }

    /**
     * A negative index is treated as 0, and an index at or past the end gives null. With 5 posts,
     * -3 returns the first and 5 returns null.
     */
    RssPost getPost(int location) {
        if (location < 0)
            location = 0;

        if (location >= sortedPosts.size() || sortedPosts.size() == 0)
            return null;

        return sortedPosts.get(location);
    }

    /**
     * Scans linearly, comparing each post's identifier with the key through equals; indexOfPost
     * turns a miss into -1.
     */
    RssPost findPost(PostKey post) {
        int count = sortedPosts.size();
        for (int i = 0; i < count; i++)
            if (sortedPosts.get(i).getIdentifier().equals(post))
                return sortedPosts.get(i);

        return null;
    }

    int indexOfPost(PostKey key) {
        RssPost post = findPost(key);
        if (post != null)
            return sortedPosts.indexOf(post);

        return -1;
    }

    @Override
    public void onBindViewHolder(PostViewHolder viewHolder, int position) {
        RssPost post = sortedPosts.get(position);

        // Without a matching feed, the icon path stays empty and loadIcon gets feedId 0.
        Feed feed = FeedManager.getFeed(viewHolder.getItemView().getContext(), post.getFeedId());
        String feedIconPath = "";
        int feedId = 0;
        if (feed != null) {
            feedIconPath = FeedManager.getFeedIconPath(viewHolder.getItemView().getContext(), feed.id);
            feedId = feed.id;
        }

        // The first flag marks the top row. List banners show only for non-supporters and only
        // with a positive interval, which also avoids a modulo by zero. With interval 7 and offset
        // 6 they land on positions 6, 13, 20 and so on.
        viewHolder.bindBanner((position == 0), (bannerInterval > 0) && !AppConfig.isSupporter() && (position % bannerInterval) == bannerOffset, topBanner, topBannerTouchUrl);

        viewHolder.setPostKey(post.getIdentifier());
        viewHolder.applyFavoriteState(post.isFavorite());
        viewHolder.applyReadState(post.isRead());
        viewHolder.applyOfflineState(post.isOffline());
        viewHolder.setTitle(post.getTitle());
        viewHolder.setDate(post.getPubDate());
        viewHolder.setDescription(post.getDescription());
        viewHolder.setUpdateVisible(post.hasUpdate());

        String authorUrl = post.getAvatarUrl();
        // An author URL shorter than 10 characters, such as an empty one, is replaced by the feed
        // icon path for the main image.
        String avatarUrl = authorUrl.length() < 10 ? feedIconPath : authorUrl;

        viewHolder.loadIcon(glide, feedIconPath, feedId);
        viewHolder.loadImage(glide, avatarUrl );

        viewHolder.getItemView().setOnClickListener(PostsAdapter::openPost);
    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.posts_listitem, parent, false);
        return new PostViewHolder(v);
    }

    /**
     * Cancels the Glide load and detaches the click listeners set on this cell, so a reused view
     * keeps no image or handler from its previous post.
     */
    @Override
    public void onViewRecycled(PostViewHolder holder) {
        super.onViewRecycled(holder);

        View view = holder.getItemView();
        if(view == null)
            return;

        ImageView image = view.findViewById(R.id.posts_listitem_image);
        if (image != null && glide != null) {
            glide.clear(image);
        }

        ImageView starIcon = view.findViewById(R.id.posts_listitem_favorite_icon);
        if (starIcon != null)
            starIcon.setOnClickListener(null);

        starIcon = view.findViewById(R.id.posts_listitem_Offline_icon);
        if (starIcon != null)
            starIcon.setOnClickListener(null);

        starIcon = view.findViewById(R.id.posts_listitem_MarkUnRead_icon);
        if (starIcon != null)
            starIcon.setOnClickListener(null);

        ImageView close = view.findViewById(R.id.close_top_banner);
        if (close != null)
            close.setOnClickListener(null);

        RelativeLayout banner = view.findViewById(R.id.posts_listitem_banner);
        if (banner != null)
            banner.setOnClickListener(null);

        view.setOnClickListener(null);
    }

    private static void openPost(View cell) {
        // The position is looked up at tap time. A missing adapter or NO_POSITION leads to the
        // toast.
        RecyclerView rv = (RecyclerView) cell.getParent();
        int position = rv.getChildAdapterPosition(cell);
        PostsAdapter adapter = (PostsAdapter) rv.getAdapter();
        RssPost post = (adapter != null && position != RecyclerView.NO_POSITION) ? adapter.getPost(position) : null;
        if (post != null) {
            ImageView isReadIcon = cell.findViewById(R.id.posts_listitem_MarkUnRead_icon);
            isReadIcon.setImageDrawable(ContextCompat.getDrawable(isReadIcon.getContext(), R.drawable.ic_drafts_black_24dp));
            isReadIcon.setTag(R.id.isReadIcon, R.drawable.ic_drafts_black_24dp);

            Intent displayPost = new Intent(cell.getContext(), SwipeReaderActivity.class);
            displayPost.putExtra("RSSPost", post);
            // Both the RecyclerView's context and the cell's context are cast to MainActivity,
            // which gets the result for request code 2.
            displayPost.putExtra("FilterToApply", ((MainActivity) rv.getContext()).filter);
            ((MainActivity) cell.getContext()).startActivityForResult(displayPost, 2);
        } else
            Toast.makeText(cell.getContext(), "Article not found.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getItemCount() {
        return sortedPosts.size();
    }

    /**
     * Removes posts from the front, clamped to the list size. With 10 posts and limit 3, seven
     * remain; with 2 posts and limit 5, none remain.
     */
    void truncate(int limit) {
        if (sortedPosts.size() < limit)
            limit = sortedPosts.size();

        sortedPosts.beginBatchedUpdates();
        for (int i = 0; i < limit; i++)
            sortedPosts.removeItemAt(0);
        sortedPosts.endBatchedUpdates();
        notifyDataSetChanged();
    }

    void removePost(RssPost post) {
        sortedPosts.remove(post);
    }

    /**
     * This setter and the next change only the field. Posts already listed keep their positions,
     * and the new order applies to later compares such as the next insert.
     */
    void setSortOrder(String order) {
        sortOrder = order;
    }

    void setSortDescending(boolean descending) {
        sortDescending = descending;
    }
}
