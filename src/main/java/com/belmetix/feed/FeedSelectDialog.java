/*
 * Shows the visible feeds in a list and lets the user narrow it by tags. Every path that changes
 * selectedFilters (the multi-choice dialog, chip clicks, the launch extra) ends in
 * updateFilterChips, which redraws the chip row and refilters the adapter. allFilters is built
 * once in onCreate from the adapter's feeds and supplies the dialog's choices. refreshFeed calls
 * showLoading, which blocks touches on the window, and they stay blocked until the fetch callback
 * reaches onArticlesUpToDate.
 */
package com.belmetix.feed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.bumptech.glide.Glide;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class FeedSelectDialog extends AppCompatActivity {

    FirebaseAnalytics analytics;
    private RecyclerView recyclerView;
    FeedAdapter adapter;
    ChipGroup chipGroup;
    HorizontalScrollView filterScrollView;
    LinearLayout overlay;
    ProgressBar progressBar;
    /**
     * Active tags; a feed must carry every one of them to be listed.
     */
    ArrayList<String> selectedFilters = new ArrayList<>();
    /**
     * Dialog choices: "Subscribed", "Notify" and each tag of the feeds loaded in onCreate, without
     * duplicates and sorted.
     */
    ArrayList<String> allFilters = new ArrayList<>();

    /**
     * Fetch callback for refreshFeed: passes the feed id and msg.arg1 on to onArticlesUpToDate,
     * which ends the loading state, then returns true.
     */
    private boolean handleRefreshMessage(Feed feed, Message msg) {
        onArticlesUpToDate(feed.id, msg.arg1);
        return true;
    }

    /**
     * Writes each toggle into the array the dialog was built with, so Apply reads these choices
     * while Cancel leaves selectedFilters unchanged; which indexes allFilters because the dialog
     * items were copied from it in order.
     */
    private void setFilterChecked(boolean[] checked, DialogInterface dialogInterface, int which, boolean isChecked) {
        checked[which] = isChecked;
        Timber.d("filter selected = %b for %s", isChecked, allFilters.get(which));
    }

    /**
     * Replaces the selection with the checked items in dialog order, so after Apply the chips
     * follow the sorted allFilters order: checking "budget" and then "Notify" yields ["Notify",
     * "budget"].
     */
    private void applyFilters(CharSequence[] items, boolean[] checked, DialogInterface dialogInterface, int i) {
        selectedFilters.clear();
        for(int idx=0; idx<items.length; idx++) {
            if (checked[idx]) {
                selectedFilters.add(items[idx].toString());
            }
        }
        updateFilterChips();
    }

    /**
     * Toggles the chip's text: it is removed when already selected and appended otherwise, so this
     * path adds no duplicates.
     */
    public void addFilter(View view) {
        String selectedTag = ((Chip)view).getText().toString();
        if(selectedFilters.contains(selectedTag)) {
            selectedFilters.remove(selectedTag);
        } else {
            selectedFilters.add(selectedTag);
        }
        updateFilterChips();
    }

    public void refreshFeed(Feed feed) {

        // A fetch starts only when online and the feed is both hidden and missing articles; in
        // every other case nothing happens.
        if (AppUtils.isNetworkConnected(this)) {
            boolean imStale = FeedManager.countMissingArticles(this, feed) > 0 && !feed.visible;
            if (imStale) {
                // Touches are blocked before the fetch starts and stay blocked until the callback
                // reaches onArticlesUpToDate.
                showLoading(feed.articleCount);
                PostManager.fetchNewPosts(this, false, msg -> handleRefreshMessage(feed, msg));

            }
        }
    }

    /**
     * Reverses showLoading: restores touches and hides the progress bar and overlay.
     */
    public void onArticlesUpToDate(int feedId, int count) {
        Toast.makeText(this, "Articles up to date", Toast.LENGTH_SHORT).show();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.setVisibility(View.INVISIBLE);
        overlay.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedselect_dialog);

        analytics= FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "feedselect_dialog", "feedselect_dialog");

        // A non-empty FilterTag extra preselects one tag before the first updateFilterChips, so
        // the list opens already filtered; an empty value is ignored.
        Bundle bundle = getIntent().getExtras();
        if(bundle !=null) {
            if(bundle.containsKey("FilterTag")) {
                if(!bundle.getString("FilterTag").isEmpty()) {
                    selectedFilters.add(bundle.getString("FilterTag"));
                }
            }
        }

        AppUtils.setPreferenceBoolean("HAVE_NEW_FEED", false);
        progressBar = findViewById(R.id.feedselect_progressbar);
        overlay = findViewById(R.id.feedselect_dialog_overlay);
        chipGroup = findViewById(R.id.feedselect_dialog_filtertags_chipgroup);
        recyclerView = findViewById(R.id.feedRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FeedAdapter(this,
                Glide.with(this),
                FeedManager.getVisibleFeeds(this));
        recyclerView.setAdapter(adapter);
        ImageButton btnFilter = findViewById(R.id.feedselect_dialog_filter_button);
        filterScrollView = findViewById(R.id.feedselect_dialog_filtertags_scrollview);
        btnFilter.setOnClickListener(this::showFilterDialog);
        SortedList<Feed> feedCollection = adapter.items;
        allFilters.add("Subscribed");
        allFilters.add("Notify");
        // Gathers tags from the adapter's feeds and skips any that are already listed.
        for(int idx=0; idx<feedCollection.size(); idx++) {
            for(String topicTag: feedCollection.get(idx).tags) {
                if(!allFilters.contains(topicTag)) {
                    allFilters.add(topicTag);
                }
            }
        }
        // The sort is case-sensitive, so uppercase comes first: "budget", "Notify" and
        // "Subscribed" sort as ["Notify", "Subscribed", "budget"].
        Collections.sort(allFilters, String::compareTo);
        updateFilterChips();
}

    void showFilterDialog(View view) {

        // Fresh arrays are built on each open from allFilters, with the current selection
        // pre-checked; a selected tag that is not in allFilters is not listed and is dropped if
        // Apply is pressed.
        boolean[] checked = new boolean[allFilters.size()];
        CharSequence[] allItems = new CharSequence[allFilters.size()];
        for(int i=0; i<allFilters.size(); i++) {
            allItems[i] = allFilters.get(i);
            checked[i] = selectedFilters.contains(allItems[i]);
        }

        new AlertDialog.Builder(this)
                .setTitle("Filter")
                .setMultiChoiceItems(allItems, checked, (dialogInterface, which, isChecked) -> setFilterChecked(checked, dialogInterface, which, isChecked))
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Apply", (dialogInterface, i) -> applyFilters(allItems, checked, dialogInterface, i))
                .create()
                .show();
    }

    /**
     * Click handler for the chips built in updateFilterChips; it redraws only when the tag is
     * still selected.
     */
    public void removeFilter(View view) {
        String filterTag = ((Chip)view).getText().toString();
        Timber.d("removing filter %s", filterTag);
        if(selectedFilters.contains(filterTag)) {
            selectedFilters.remove(filterTag);
            Timber.d("removing filter %s inside contains", filterTag);
            updateFilterChips();
        }
    }

    public void showLoading(int articleCount) {
        progressBar.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.VISIBLE);
        // block touches while articles are loading
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Toast.makeText(this, "Loading " + articleCount + " articles", Toast.LENGTH_SHORT).show();
    }

    void updateFilterChips() {

        // Chips are rebuilt from selectedFilters on every call, so no stale chip is left; with no
        // selection the whole chip row is hidden.
        chipGroup.removeAllViews();
        if(selectedFilters.size() == 0) {
            this.filterScrollView.setVisibility(View.GONE);
        } else {
            this.filterScrollView.setVisibility(View.VISIBLE);
            for(String filterTag : selectedFilters) {
                int paddingSize;
                // Tags shorter than six characters get the small padding: "Money" (5) is small,
                // "Notify" (6) is big.
                if (filterTag.length() < 6) {
                    paddingSize = R.dimen.chip_padding_small_words;
                } else {
                    paddingSize = R.dimen.chip_padding_big_words;
                }
                Chip chip = new Chip(this);
                ChipDrawable drawable = ChipDrawable.createFromAttributes(this, null, 0, R.style.MMMColors_MaterialComponents_Chip_Filter);
                chip.setChipDrawable(drawable);
                chip.setChipIcon(null);
                chip.setCheckedIcon(null);
                chip.setCloseIcon(null);
                chip.setEnsureMinTouchTargetSize(false);
                chip.setCheckable(true);
                chip.setClickable(true);
                chip.setCheckedIconVisible(false);
                chip.setChipStartPaddingResource(paddingSize);
                chip.setChipEndPaddingResource(paddingSize);
                chip.setOnClickListener(this::removeFilter);
                chip.setSelected(true);
                chip.setText(filterTag);
                chipGroup.addView(chip);
            }
        }

        SparseArray<Feed> visibleFeeds = FeedManager.getVisibleFeeds(this);
        SparseArray<Feed> filteredGroups = new SparseArray<>();
        Feed popFeed;
        // Worked case: with ["Notify", "budget"] selected, tags ["budget", "travel", "Notify"]
        // keep 2 of 2 and the feed stays, while tags ["budget"] keep 1 and the feed is dropped.
        // "Subscribed" and "Notify" match only feeds whose tags list them.
        if(selectedFilters.size() > 0) {
            // keep only the feeds that carry every selected tag
            ArrayList<String> filters = new ArrayList<>(selectedFilters);
            for(int idx=0; idx<visibleFeeds.size(); idx++) {
                popFeed = visibleFeeds.valueAt(idx);
                // Copied into an ArrayList because retainAll cannot shrink the fixed-size list
                // that Arrays.asList returns.
                List<String> popTags = new ArrayList<>(Arrays.asList(popFeed.tags));
                popTags.retainAll(filters);
                if(popTags.size() == selectedFilters.size()) {
                    filteredGroups.append(popFeed.id, popFeed);
                }
            }
        } else {
            filteredGroups = visibleFeeds;
        }

        adapter.setItems(filteredGroups);
        adapter.notifyDataSetChanged();
    }
}
