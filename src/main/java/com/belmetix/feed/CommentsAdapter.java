/*
 * Shows comments in a RecyclerView followed by one footer row holding an add or view button.
 * Comments live in a SortedList whose callback forwards each insert, move, removal and change to
 * the adapter's notify methods. Positions below the list size bind comments, and the position
 * equal to the size is the footer. postKey is read when binding comments and to find the feed that
 * sets the footer's button text.
 */
package com.belmetix.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import timber.log.Timber;

class CommentsAdapter extends RecyclerView.Adapter<CommentViewHolder> {

    /**
     * Read at bind time, so a new value only affects rows bound afterwards.
     */
    public PostKey postKey = new PostKey(1, 0);

    private String userEmailHash;
    private final com.bumptech.glide.RequestManager glide;
    private SortedList<Comment> sortedList;

    CommentsAdapter(com.bumptech.glide.RequestManager glide, Comment[] initialComments) {
        this.glide = glide;
        // Captured once; later changes to the stored hash are not seen by this adapter.
        this.userEmailHash = AppConfig.getEmailHash();
        this.sortedList = new SortedList<>(Comment.class, new SortedList.Callback<Comment>() {
            @Override
            public int compare(Comment o1, Comment o2) {
                // Rows sort by groupKey, then within a group by timestamp string; both compare
                // lexically, e.g. group "a" before "b" regardless of time.
                if(o1.getGroupKey().equals(o2.getGroupKey())) {
                    return o1.getTimestamp().compareTo(o2.getTimestamp());
                } else {
                    return o1.getGroupKey().compareTo(o2.getGroupKey());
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

            @Override
            public boolean areContentsTheSame(Comment oldItem, Comment newItem) {
                return oldItem.getId() == newItem.getId();
            }

            // Items match only by reference, so a new Comment object whose id is already shown is
            // added as a second row instead of replacing it.
            @Override
            public boolean areItemsTheSame(Comment item1, Comment item2) {
                return item1==item2;
            }
        });
        sortedList.addAll(initialComments);
    }

    /**
     * Batching merges the SortedList callbacks into combined notifications; notifyDataSetChanged
     * then rebinds every row, including the footer.
     */
    void replaceComments(Comment[] comments, boolean clearFirst) {
        sortedList.beginBatchedUpdates();
        if(clearFirst) {
            sortedList.clear();
        }
        sortedList.addAll(comments);
        sortedList.endBatchedUpdates();
        notifyDataSetChanged();
    }

    void clearComments() {
        sortedList.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        if(position < sortedList.size()) {
            Timber.d("Recycler Load Comment: %d", position);
            holder.bind(glide, sortedList.get(position), userEmailHash, postKey);
        } else {
            // load the launch comment button
            Button addComment = holder.getItemView().findViewById(R.id.AddNewComment);
            if(addComment != null) {
                Feed feed = FeedManager.getFeed(holder.getItemView().getContext(), postKey.major);
                // A missing feed counts as display mode 1; only mode 2 shows "View comments".
                if ((feed!=null?feed.displayMode:1) == 2) {
                    addComment.setText("View comments");
                } else {
                    addComment.setText("Add new comment");
                }
            }
        }
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 3 is the footer from getItemViewType; any other type uses the comment row layout.
        int layoutId = viewType == 3 ? R.layout.comments_footer : R.layout.comments_listitem;
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new CommentViewHolder(v);
    }

    @Override
    public void onViewRecycled(CommentViewHolder holder) {
        super.onViewRecycled(holder);

        // cleanup things that reference the view/item
        View holderView = holder.getItemView();
        Timber.d("holderView: onViewRecycled");
        if(holderView != null) {
            Timber.d("holderView: holderView is not null");

            // Detaches listeners and cancels the Glide load so a recycled view holds no reference
            // to its old comment or image.
            holderView.setOnClickListener(null);

            // clear the image view
            ImageView authorImage = holderView.findViewById(R.id.comments_listtitem_author_image);
            if(authorImage != null && glide != null) {
                Timber.d("holderView: authorImage is not null");
                glide.clear(authorImage);
            }
            // remove the click listener
            ImageView commentsView = holderView.findViewById(R.id.comments_listitem_reply);
            if(commentsView != null) {
                Timber.d("holderView: commentsView is not null");
                commentsView.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer: 4 comments give 5 items, positions 0 to 3 are comments and
        // 4 is the footer.
        return 1+sortedList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return (position == sortedList.size() ? 3 : 2);
    }
}
