/*
 * Supplies a ViewPager with one PostReaderFragment per cached post key. init fills the key array
 * from FeedSelector. getItem builds each fragment with its key stored as the "postID" int array,
 * which the fragment reads when it is created. A SparseArray holds the live fragments by position:
 * getItem adds them and destroyItem drops them, so getFragmentAt returns null for pages not
 * currently held. setPrimaryItem records the page currently shown.
 */
package com.belmetix.feed;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

class PostPagerAdapter extends FragmentStatePagerAdapter {

    private PostKey[] postIds;

    private SparseArray<PostReaderFragment> fragments;
    private Fragment primaryFragment;

    PostPagerAdapter(FragmentManager fm, Context context, PostKey post) {
        super(fm);
        fragments = new SparseArray<>();
        init(context, post);
    }

    /**
     * Linear search using equals; a key that is not present yields 0, the same as the first page.
     */
    int indexOfPost(PostKey post) {
        int count = postIds.length;
        for (int i = 0; i < count; i++)
            if (postIds[i].equals(post))
                return i;
        return 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new PostReaderFragment();
        Bundle args = new Bundle();
        args.putIntArray("postID", postIds[position].toIntArray());
        fragment.setArguments(args);
        fragments.put(position, (PostReaderFragment) fragment);
        return fragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (getPrimaryFragment() != object)
            primaryFragment = (Fragment) object;
    }

    Fragment getPrimaryFragment() {
        return primaryFragment;
    }

    PostReaderFragment getFragmentAt(int position) {
        return fragments.get(position);
    }

    PostKey getPostAt(int position)
    {
        return postIds[position];
    }

    public void init(Context context, PostKey post)
    {
        // Replaces the whole key list that getCount and getPostAt read, so it must run before the
        // pager asks for pages; the constructor ensures this.
        postIds = FeedSelector.getCachedKeys(context, post);
    }

    @Override
    public int getCount() {
        return postIds.length;
    }
}
