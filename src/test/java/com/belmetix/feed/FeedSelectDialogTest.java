/*
 * Tests the feed selection screen, opened from the main drawer after a remote feed sync: how its
 * adapter orders and filters feeds, how a row expands, and how pinning a feed subscribes to it and
 * loads its posts. Rows are read from a RecyclerView laid out by hand, and the effects are checked
 * in the article database through Host.queryInt.
 */
package com.belmetix.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedSelectDialogTest {

    /**
     * Set by fromDrawer; the filter check builds its own intent with it.
     */
    private MMMApplication app;

    private FeedSelectDialog open(Intent intent) {
        return Robolectric.buildActivity(FeedSelectDialog.class, intent).setup().get();
    }

    private Intent fromDrawer() throws Exception {
        app = Host.start();
        // The feeds are synced and awaited before the drawer opens the dialog, so the list holds
        // all three from the start.
        FeedManager.syncRemoteFeeds(app);
        Host.waitFor(() -> FeedManager.getAllFeeds(app).size() == 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavItemSelected(R.id.feedselect_dialog, false);
        return shadowOf(main).getNextStartedActivity();
    }

    private static RecyclerView list(FeedSelectDialog dialog) {
        // Layout creates the row views so they can be reached by position with getChildAt.
        return Host.laidOut(dialog.findViewById(R.id.feedRecyclerView));
    }

    @Test
    public void theFeedsAreListedInOrderFilteredByTagAndExpandToTheirStats() throws Exception {
        FeedSelectDialog dialog = open(fromDrawer());
        FeedAdapter adapter = dialog.adapter;
        assertEquals(3, adapter.getItemCount());
        assertEquals("Sample Finance Blog", adapter.items.get(0).title);
        assertEquals("Frugal Living Notes", adapter.items.get(1).title);
        assertEquals("Index Fund Diary", adapter.items.get(2).title);

        View row = list(dialog).getChildAt(1);
        row.findViewById(R.id.feedselect_listitem_expand_icon).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.feedselect_listitem_expanded_details).getVisibility());
        // The expanded stats of the second feed are expected to read 3.
        assertEquals("3", ((TextView) row.findViewById(R.id.feedselect_listitem_stats_count_text)).getText().toString());

        // The FilterTag extra limits the list to feeds with that tag; only the third feed carries
        // it.
        FeedSelectDialog investing = open(new Intent(app, FeedSelectDialog.class).putExtra("FilterTag", "Investing"));
        assertEquals(1, investing.adapter.getItemCount());
        assertEquals("Index Fund Diary", investing.adapter.items.get(0).title);

        // Two featured feeds go by title, whichever is added first.
        adapter.items.add(new Feed(new JSONObject().put("id", 8).put("title", "Zero Waste Weekly").put("extra", "~~0~0~0~0~~~~Featured~~0~1")));
        adapter.items.add(new Feed(new JSONObject().put("id", 9).put("title", "Early Retirement Log").put("extra", "~~0~0~0~0~~~~Featured~~0~1")));
        // Each featured feed added to items lands right after the first entry, not at the end. The
        // two featured feeds are ordered by title, whichever was added first.
        assertEquals("Early Retirement Log", adapter.items.get(1).title);
        assertEquals("Zero Waste Weekly", adapter.items.get(2).title);
    }

    @Test
    public void pinningAFeedStoresItSubscribesAndFetchesItsArticles() throws Exception {
        FeedSelectDialog dialog = open(fromDrawer());
        View row = list(dialog).getChildAt(1);
        // The visible icon pins the feed: its Visibility becomes 1 and its three posts are
        // fetched. The subscription flag is set later, so it is polled.
        row.findViewById(R.id.feedselect_listitem_visible_icon).performClick();
        Host.waitFor(() -> Host.queryInt("SELECT COUNT(*) FROM Posts WHERE FeedID = 2") == 3);
        assertEquals(1, Host.queryInt("SELECT Visibility FROM Feeds WHERE ID = 2"));
        Host.waitFor(() -> Host.queryInt("SELECT Subscribed FROM Feeds WHERE ID = 2") == 1);
    }
}
