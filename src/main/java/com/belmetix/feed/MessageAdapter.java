/*
 * Shows Message2 items in a RecyclerView backed by a SortedList, newest first, with each insert,
 * remove, move or change forwarded as the matching adapter notification. updateItems batches an
 * optional clear with the additions, then also redraws every row. Rows bind through
 * MessageViewHolder with the shared Glide RequestManager, and a recycled row releases its avatar
 * request.
 */
package com.belmetix.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.bumptech.glide.RequestManager;

class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {
    private SortedList<Message2> sortedItems;
    private final RequestManager imageLoader;

    MessageAdapter(RequestManager loader, Message2[] items) {
        super();
        imageLoader = loader;
        sortedItems = new SortedList<>(Message2.class, new SortedList.Callback<Message2>() {
            @Override
            public int compare(Message2 m1, Message2 m2) {
                // Arguments are swapped to reverse Message2.compareTo, so the latest sentDate
                // comes first and equal dates fall back to a higher messageId first.
                return m2.compareTo(m1);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areItemsTheSame(Message2 oldItem, Message2 newItem) {
                return oldItem == newItem;
            }

            @Override
            public boolean areContentsTheSame(Message2 m1, Message2 m2) {
                return m1.messageId.equals(m2.messageId);
            }
        });

        sortedItems.addAll(items);
    }

    void updateItems(Message2[] items, boolean clearExisting) {
        // Batching merges the clear and the additions into a single set of range notifications.
        sortedItems.beginBatchedUpdates();
        if (clearExisting) {
            sortedItems.clear();
        }

        sortedItems.addAll(items);
        sortedItems.endBatchedUpdates();

        // Redraws every row, on top of the range notifications already sent by the batch.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        // Positions past the list's end are left unbound.
        if (position < sortedItems.size()) {
            holder.bind(imageLoader, sortedItems.get(position));
        }
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.messages_listitem, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onViewRecycled(@NonNull MessageViewHolder holder) {
        super.onViewRecycled(holder);
        View v = holder.itemView;
        if (v != null) {
            // Clearing the Glide request stops a late image from the previous message landing in a
            // reused row.
            ImageView iv = v.findViewById(R.id.messages_from_image);
            if (iv != null) {
                if (imageLoader != null) {
                    imageLoader.clear(iv);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return sortedItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so all items share one fixed view type.
        return 2;
    }
}
