/*
 * Shows a list of Feed objects in a RecyclerView, kept in a SortedList that is filled from a
 * SparseArray. The constructor and setItems both turn the SparseArray into a list through
 * AppUtils, and the compare callback decides the order. Binding gives each row the dialog, the
 * Glide request manager and its Feed. updateChecked and updateSelected find a feed by id with a
 * linear scan, change one flag on it and write it back with updateItemAt.
 */
package com.belmetix.feed;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import timber.log.Timber;

class FeedAdapter extends RecyclerView.Adapter<FeedSelectViewHolder> {

    private FeedSelectDialog dialog;
    private final com.bumptech.glide.RequestManager requestManager;
    SortedList<Feed> items;

    FeedAdapter(FeedSelectDialog dialog, com.bumptech.glide.RequestManager requestManager, SparseArray<Feed> feeds)
    {
        this.requestManager = requestManager;
        this.dialog = dialog;

        items = new SortedList<Feed>(Feed.class, new SortedList.Callback<Feed>() {

            // Feed with id 1 first, then featured feeds, then the rest by name.
            @Override
            public int compare(Feed o1, Feed o2) {
                // This check runs before the tag scan, so feed 1 leads even when it is not
                // featured; for example, an unfeatured feed 1 against a featured feed returns -1.
                if (o1.id == 1 || o2.id == 1)
                {
                    return o1.id == 1 ? -1 : 1;
                }

                boolean featured1 = false, featured2 = false;

                // Scans the whole tag list for an exact, case-sensitive "Featured" entry, so a tag
                // spelled "featured" does not count; tags must be non-null.
                for (String s:o1.tags)
                    if (s.equals("Featured")) {
                        featured1 = true;
                        break;
                    }

                for (String s:o2.tags)
                    if (s.equals("Featured")) {
                        featured2 = true;
                        break;
                    }

                // Featured feeds sort ahead of unfeatured ones; two of a kind go by title.
                if (featured1 != featured2)
                {
                    return featured1 ? -1 : 1;
                }

                // Feeds are ordered by String.compareTo, which is case-sensitive, so
                // "Zed" comes before "apple". title must be non-null.
                return o1.title.compareTo(o2.title);
            }

            @Override
            public void onChanged(int position, int count) {

            }

            @Override
            public void onMoved(int position, int count) {

            }

            @Override
            public void onInserted(int position, int count) {

            }

            @Override
            public void onRemoved(int position, int count) {

            }

            @Override
            public boolean areItemsTheSame(Feed oldItem, Feed newItem) {
                return false;
            }

            @Override
            public boolean areContentsTheSame(Feed item1, Feed item2) {
                return false;
            }
        });
        // addAll sorts the incoming feeds with compare, so the key order of the SparseArray does
        // not decide their positions.
        items.addAll(AppUtils.sparseArrayToLinkedList(feeds));
    }

    /**
     * The scan goes over the sorted list, so its cost grows with the number of feeds; -1 means no
     * feed has that id, and both update methods test for it.
     */
    int indexOfFeed(int id)
    {
        for (int i = 0; i < items.size(); i++)
        {
            Feed f = items.get(i);
            if (f.id == id)
                return i;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(FeedSelectViewHolder holder, int position)
    {
        // A position at or past items.size() is skipped, and the holder keeps whatever it was
        // bound to before.
        if (position < items.size()) {
            Timber.d("Recycler Load Comment: %d", position);
            holder.bind(dialog, requestManager, items.get(position));
        }
    }

    @Override
    public FeedSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the list itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feedselect_listitem, parent, false);
        return new FeedSelectViewHolder(itemView);
    }

    @Override
    public void onViewRecycled(FeedSelectViewHolder holder) {
        super.onViewRecycled(holder);
        View holderView = holder.getItemView();
        Timber.d("holderView: onViewRecycled");
        if (holderView != null)
        {
            Timber.d("holderView: holderView is not null");
            // Clearing here means a recycled row keeps no click listener, whatever feed it last
            // showed.
            holderView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void updateChecked(int feedId, boolean checked)
    {
        // Unknown ids are ignored. visible plays no part in compare, so updateItemAt leaves the
        // feed at the same index.
        int index = indexOfFeed(feedId);
        if (index > -1) {
            Feed f = items.get(index);
            if (f != null) {
                f.visible = checked;
                items.updateItemAt(index, f);
            }
        }
    }

    void updateSelected(int feedId, boolean selected)
    {
        // Same as updateChecked. subscribed does not affect the sort order either.
        int index = indexOfFeed(feedId);
        if (index > -1) {
            Feed f = items.get(index);
            if (f != null) {
                f.subscribed = selected;
                items.updateItemAt(index, f);
            }
        }
    }

    void setItems(SparseArray<Feed> feeds)
    {
        // replaceAll puts the new feeds, sorted by compare, in place of every current item, so
        // feeds missing from the new array leave the list.
        items.replaceAll(AppUtils.sparseArrayToLinkedList(feeds));
    }
}
