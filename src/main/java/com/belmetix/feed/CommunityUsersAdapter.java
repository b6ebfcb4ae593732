/*
 * Shows MmmUser entries in a RecyclerView. They are kept in a SortedList whose callback forwards
 * each insert, remove, move and change to the adapter's notify methods. The constructor loads the
 * first array, and updateUsers adds more users or, for a new town, replaces them all. Each row is
 * bound by CommunityUserViewHolder with the shared image loader, the current user's email hash and
 * a key for the current week. onViewRecycled detaches the row's click listener and its image load.
 */
package com.belmetix.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

import com.bumptech.glide.signature.ObjectKey;

import timber.log.Timber;

class CommunityUsersAdapter extends RecyclerView.Adapter<CommunityUserViewHolder> {
    private final com.bumptech.glide.RequestManager imageLoader;
    /**
     * Passed to each row's bind. As a Glide ObjectKey its value changes only when the week number
     * changes.
     */
    private ObjectKey weekInfo;
    private androidx.recyclerview.widget.SortedList<MmmUser> sortedList;
    private String userGravatarHash;

    CommunityUsersAdapter(com.bumptech.glide.RequestManager imageLoader, final MmmUser[] users) {
        this.imageLoader = imageLoader;
        userGravatarHash = AppConfig.getEmailHash();
        // The week number is read once, in the default time zone and locale. An adapter that lives
        // across a week boundary keeps the old key.
        weekInfo = new ObjectKey(Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
        // Entries are ordered by compareTo. areContentsTheSame matches users on id, and areItemsTheSame
        // matches only the same object.
        sortedList = new androidx.recyclerview.widget.SortedList<>(MmmUser.class, new androidx.recyclerview.widget.SortedList.Callback<MmmUser>() {
            @Override
            public int compare(MmmUser a, MmmUser b) {
                return a.compareTo(b);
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
            public boolean areContentsTheSame(MmmUser user1, MmmUser user2) {
                return user1.id.equals(user2.id);
            }

            @Override
            public boolean areItemsTheSame(MmmUser user1, MmmUser user2) {
                return user1 == user2;
            }
        });
        // addAll sorts the array and merges it through the callback. Because areItemsTheSame
        // compares identity, a separate object with an equal id stays as its own entry.
        sortedList.addAll(users);
    }

    /**
     * The whole list is rebound afterwards through notifyDataSetChanged. isNewTown clears the list
     * before the new users are added.
     */
    void updateUsers(MmmUser[] users, boolean isNewTown) {
        // Between begin and end, SortedList coalesces the clear and the inserts into grouped
        // callback notifications.
        sortedList.beginBatchedUpdates();
        if (isNewTown) {sortedList.clear();}
        sortedList.addAll(users);
        sortedList.endBatchedUpdates();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(CommunityUserViewHolder holder, int position) {
        // A position at or past the list size binds nothing, so that row keeps whatever content it
        // last showed.
        if (position < sortedList.size()) {
            Timber.d("Recycler Load MMMUser: %d", position);
            holder.bind(imageLoader, sortedList.get(position), userGravatarHash, weekInfo);
        }
    }

    @Override
    public CommunityUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.communityusers_listitem, parent, false);
        return new CommunityUserViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports the same view type, so all holders share one recycling pool, and
        // onCreateViewHolder ignores viewType.
        return 2;
    }


    @Override
    public void onViewRecycled(CommunityUserViewHolder holder) {
        // make sure Glide doesn't load anything into this view until told otherwise
        super.onViewRecycled(holder);
        View holderView = holder.getItemView();
        Timber.d("holderView: onViewRecycled");
        if (holderView != null) {
            Timber.d("holderView: holderView is not null");
            // Dropping the listener keeps a recycled row from acting for the user it showed
            // before.
            holderView.setOnClickListener(null);
            ImageView authorImage = holderView.findViewById(R.id.community_users_profile_image);
            if (authorImage != null && imageLoader != null) {
                Timber.d("holderView: authorImage is not null");
                imageLoader.clear(authorImage);
            }
        }
    }

    @Override
    public int getItemCount() {
        return sortedList.size();
    }
}
