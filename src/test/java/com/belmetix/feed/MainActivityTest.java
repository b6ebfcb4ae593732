/*
 * Drives the article list screen under Robolectric over six articles of feed 1, which a refresh
 * stores before the activity is built. openList is the shared setup, and ReaderTest uses it too;
 * list makes the RecyclerView's rows readable by position. Each test acts through menu items, row
 * icons, dialogs or notifications and then checks both the views and the Posts table. Host.waitFor
 * is used wherever the effect of a call shows up only after the call has returned.
 */
package com.belmetix.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by openList, so a test has to open the list before it uses this field.
     */
    private MMMApplication app;

    /** The article list over the stored articles of feed 1. */
    MainActivity openList() throws Exception {
        app = Host.start();
        // The flag is set before the activity is built, and the wait holds setup until all six
        // articles are stored, because the tests count items and index rows against that number.
        AppUtils.setPreferenceBoolean("FIRST_LAUNCH_COMPLETE", true);
        PostManager.refreshPosts(app, false);
        Host.waitFor(() -> Host.queryInt("SELECT COUNT(*) FROM Posts") == 6);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static RecyclerView list(MainActivity activity) {
        // Rows are looked up by child position, so the RecyclerView goes through Host.laidOut
        // first; callers call list again after a filter change to get the redrawn rows.
        return Host.laidOut(activity.findViewById(R.id.main_posts));
    }

    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.posts_listitem_title)).getText().toString();
    }

    @Test
    public void theListShowsTheStoredArticlesByFilterAndOrderAndOpensTheReader() throws Exception {
        MainActivity activity = openList();
        RecyclerView list = list(activity);
        assertEquals(6, list.getAdapter().getItemCount());
        // The default order is newest first, so row 0 is the newest article of feed 1.
        assertEquals("A Frugal Guide to Travel", title(list, 0));
        assertNotNull(((TextView) list.getChildAt(0).findViewById(R.id.posts_listitem_date)).getText());

        // Favouriting 102 makes it the only match of the favourites filter, so the count drops
        // from 6 to 1 and the choice is stored under posts_filter.
        PostManager.setPostFavorite(app, activity.analytics, PostManager.getPostById(app, new PostKey(1, 102)));
        shadowOf(activity).clickMenuItem(R.id.main_filter_favorites);
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("favorites", AppUtils.getPreferenceString("posts_filter", ""));

        // The sort preference is changed directly and takes effect only when choosing the all
        // filter redraws the list; the list then starts with the oldest article, GUID 101, which
        // the row click hands to the reader.
        AppUtils.setPreferenceBoolean("sort_newest_first", false);
        shadowOf(activity).clickMenuItem(R.id.main_filter_all);
        list = list(activity);
        assertEquals("Getting Rich: From Zero to Hero in One Blog Post", title(list, 0));

        list.getChildAt(0).performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(SwipeReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(101, (int) ((RssPost) reader.getSerializableExtra("RSSPost")).getGuid());
    }

    @Test
    public void theReadersCacheHoldsEachPostOfTheFilterOnceWhenTheCurrentFeedIsNotPinned() throws Exception {
        MainActivity activity = openList();
        PostManager.setPostFavorite(app, activity.analytics, PostManager.getPostById(app, new PostKey(1, 102)));
        PostManager.setPostFavorite(app, activity.analytics, PostManager.getPostById(app, new PostKey(1, 104)));
        // With 102 and 104 favourited and the filter set in preferences, both calls must return
        // the same 2 keys, which shows that a refill replaces the cache rather than adding to it.
        AppUtils.setPreferenceString("posts_filter", "favorites");
        // The current post is of feed 2, which is not pinned, so each call refills the cache.
        assertEquals(2, FeedSelector.getCachedKeys(app, new PostKey(2, 201)).length);
        assertEquals(2, FeedSelector.getCachedKeys(app, new PostKey(2, 201)).length);
    }

    @Test
    public void theRowTogglesChangeTheRowAndTheStore() throws Exception {
        MainActivity activity = openList();
        // The device's free storage, which offlining checks.
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        // The first row is the newest article, GUID 106, which the queries below read back.
        View row = list(activity).getChildAt(0);
        row.findViewById(R.id.posts_listitem_MarkUnRead_icon).performClick();
        row.findViewById(R.id.posts_listitem_favorite_icon).performClick();
        // The product is 1 only when both clicks took effect, setting the read flag and the
        // favourite flag.
        assertEquals(1, Host.queryInt("SELECT IsRead * IsFavorite FROM Posts WHERE GUID = 106"));
        assertEquals(AppUtils.getReadIcon(true), shadowOf(((android.widget.ImageView) row.findViewById(R.id.posts_listitem_MarkUnRead_icon)).getDrawable()).getCreatedFromResId());
        row.findViewById(R.id.posts_listitem_Offline_icon).performClick();
        // Offlining completes in two observable steps: the flag is set first, and later the
        // fetched content is stored, checked here as longer than 10 characters.
        Host.waitFor(() -> Host.queryInt("SELECT IsOffline FROM Posts WHERE GUID = 106") == 1);
        Host.waitFor(() -> Host.queryInt("SELECT length(Content) > 10 FROM Posts WHERE GUID = 106") == 1);
    }

    @Test
    public void markReadUpToADayMarksOnlyTheArticlesUpToIt() throws Exception {
        MainActivity activity = openList();
        shadowOf(activity).clickMenuItem(R.id.main_mark_read);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = findDatePicker(dialog.getWindow().getDecorView());
        // DatePicker months count from 0, so 2 is March; this matches the '2020-03-15 23:59' bound
        // below, and three of the six articles fall on or before that day.
        picker.updateDate(2020, 2, 15);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, Host.queryInt("SELECT COUNT(*) FROM Posts WHERE IsRead = 1"));
        // PubDate is stored as text in year-month-day order, so SQLite's string comparison orders
        // the dates by time.
        assertEquals(0, Host.queryInt("SELECT COUNT(*) FROM Posts WHERE IsRead = 1 AND PubDate > '2020-03-15 23:59'"));
    }

    /**
     * Searches the view tree depth first and returns the first DatePicker found, or null if there
     * is none; the test gets to the picker only through the dialog's decor view.
     */
    private static DatePicker findDatePicker(View view) {
        if (view instanceof DatePicker) return (DatePicker) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                DatePicker found = findDatePicker(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void searchShowsTheServersMatches() throws Exception {
        MainActivity activity = openList();
        activity.search("library");
        // Results arrive after search returns, so the test waits for the title to change before it
        // counts the single match.
        Host.waitFor(() -> activity.getTitle().toString().startsWith("Search"));
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("The Library Is Free", title(list(activity), 0));
    }

    @Test
    public void theTopBannerShowsItsTextClosesAndOpensItsTarget() throws Exception {
        MainActivity activity = openList();
        // The banner sits in the first row of the list. It shows the remote config default text,
        // and closing it stores that text as LAST_TOP_BANNER_TEXT.
        View banner = list(activity).getChildAt(0).findViewById(R.id.posts_listitem_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(app.getString(R.string.top_banner_default), ((TextView) banner.findViewById(R.id.posts_listitem_banner_text)).getText().toString());
        banner.performClick();
        assertEquals(SupporterDialog.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        banner.findViewById(R.id.close_top_banner).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(app.getString(R.string.top_banner_default), AppUtils.getPreferenceString("LAST_TOP_BANNER_TEXT", ""));
    }

    @Test
    public void aNewArticleNotificationOpensTheListOnThePost() throws Exception {
        openList();
        RssPost post = PostManager.getPostById(app, new PostKey(1, 104));
        // The map of new posts, keyed by GUID, holds only post 104.
        Map<Integer, RssPost> fresh = new HashMap<>(Collections.singletonMap(104, post));
        PostManager.notifyNewPosts(app, fresh);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Building MainActivity from the notification's saved intent must start the reader on that
        // post straight away, carrying GUID 104.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, opened).setup();
        Intent reader = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(104, (int) ((RssPost) reader.getSerializableExtra("RSSPost")).getGuid());
    }

    @Test
    public void aMinimumVersionAboveTheAppsShowsTheUpdatePrompt() throws Exception {
        app = Host.start();
        Map<String, Object> config = new HashMap<>();
        // These defaults replace the remote config defaults before the activity is built, so a
        // minimum version of 1000 is above the app's own version and the prompt shows during
        // setup; its positive button opens the configured store URL.
        config.put("force_update_minimum_version", 1000L);
        config.put("force_update_store_url", "https://play.google.com/store/apps/details?id=com.belmetix.mmm");
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(config);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://play.google.com/"));
    }
}
