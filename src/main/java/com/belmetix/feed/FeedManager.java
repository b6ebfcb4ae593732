/*
 * Keeps the app's feed list: rows of the Feeds table are loaded once into a SparseArray held on
 * the application object, and filtered by status, visible flag and subscribed flag into the lists
 * and id arrays that other code asks for. Subscribing, unsubscribing and changing visibility each
 * write the Feeds table first and then call refreshFeedCache, so that the cached array and the
 * hash-to-feed counters map match the database again. syncRemoteFeeds pulls the remote list,
 * merges it into the table in one transaction, rebuilds the cache and starts icon downloads.
 * Callers learn that topic or fetch work has ended through an optional Handler.Callback.
 */
package com.belmetix.feed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;


import timber.log.Timber;

class FeedManager {

    /**
     * Builds the FCM topic from the feed's topic id (topicId "12" gives "Blog-12-Android") and
     * subscribes to it. The database write, analytics event and cache refresh happen only inside
     * the listener, after the task succeeds. feed must not be null, because its fields are read
     * before any call.
     */
    static void subscribeToFeed(final Context context, Feed feed, final Handler.Callback callback) {
        Timber.d("initiating subscribe for %d",feed.id);
        final String feedTopic = String.format("Blog-%s-Android",feed.topicId);
        // The id is copied into a final local so the listener captures the value and not the Feed
        // object.
        final int feedId = feed.id;
        FirebaseMessaging.getInstance().subscribeToTopic(feedTopic).addOnCompleteListener(
            new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    String msg = String.format("FCM %s subscribed", feedTopic);
                    if (task.isSuccessful()) {
                        // Subscribed is set to 1 only on success, so a failed subscribe leaves
                        // both the row and the cache unchanged.
                        AppUtils.executeSql(context,
                                String.format(Locale.US, "UPDATE Feeds SET Subscribed = 1 WHERE ID = %d", feedId));
                        Bundle params = new Bundle();
                        params.putInt("feed_id", feedId);
                        FirebaseAnalytics.getInstance(context).logEvent("feed_subscribe", params);
                        // Reloads feedsById from the table so the cached Feed objects pick up the
                        // new Subscribed value.
                        refreshFeedCache(context);
                    } else {
                        msg = String.format("FCM %s subscribe failed", feedTopic);
                    }
                    Timber.d(msg);
                    // The callback runs after success and after failure alike, with an empty
                    // Message, so it cannot read the outcome from what it receives.
                    if (callback != null) callback.handleMessage(Message.obtain());
                }
            }
        );
    }
    /**
     * Uses the same topic name as subscribeToFeed. A null feed returns at once and the callback is
     * never called. The completion work runs in onUnsubscribeComplete.
     */
    static void unsubscribeFromFeed(final Context context, Feed feed, final Handler.Callback callback) {
        if (null == feed) return;
        final String feedTopic = String.format("Blog-%s-Android",feed.topicId);
        final int feedId = feed.id;
        FirebaseMessaging.getInstance().unsubscribeFromTopic(feedTopic).addOnCompleteListener(
                src -> onUnsubscribeComplete(feedTopic, context, feedId, callback, src)
        );
    }
    /**
     * Starts one raw Thread per feed with status 1 and returns before any download ends. Each
     * thread blocks on Glide's submit().get() to fetch the icon, fitted into a square of 300
     * density-scaled pixels, then saves it as icon<id>.webp in feedicons. A failure is logged for
     * that feed only.
     */
    static void cacheFeedIcons(final Context context) {
        SparseArray<Feed> feedList = FeedManager.getVisibleFeeds(context);
        for (int i = 0; i < feedList.size(); i++) {
            final Feed feed = feedList.valueAt(i);
            final int size = Math.round(AppUtils.scaleByDensity(300f, context));
            new Thread() {
                @Override
                public void run() {
                    RequestOptions icon = new RequestOptions().fitCenter().override(size, size);
                    try {
                        // get() blocks until the bitmap is ready, which is why this runs on its
                        // own thread. The application context keeps the load from being tied to an
                        // activity's lifecycle.
                        Bitmap bitmap = Glide.with(context.getApplicationContext())
                                .asBitmap()
                                .apply(icon)
                                .load(feed.iconUrl).submit().get();
                        Timber.d("image icon saved to %s",
                                PostManager.saveWebpBitmap(context,
                                                           "feedicons",
                                                           "icon" + feed.id + ".webp",
                                                           bitmap));
                    } catch (Exception ex) {
                        Timber.e("Unable to save feed icon %s: %s", feed.iconUrl, ex.toString());
                    }
                }
            }.start();
        }
    }
    /**
     * Replaces the cached feed array with a fresh database read, then rebuilds app.counters from
     * the feeds with status 1. topicsB entries are put after the same feed's topicsA entries, so a
     * hash found in both lists of one feed ends up as -1. Across feeds, the feed later in key
     * order wins.
     */
    static void refreshFeedCache(Context context) {
        MMMApplication app = getApp(context);

        SparseArray<Feed> feeds = loadFeedsFromDb(context);
        app.feedsById = feeds;

        // Maps each listed hash to its feed id, or -1 for entries of the second list
        HashMap<String,Integer> feedCounters = new HashMap<>();
        // getVisibleFeeds reads app.feedsById, which was just replaced, so it filters the new rows
        // without running a second query.
        feeds = getVisibleFeeds(context);
        for (int i = 0; i < feeds.size(); i++) {
            Feed feed = feeds.valueAt(i);
            for (String topic : feed.topicsA) feedCounters.put(topic, feed.id);
            for (String topic : feed.topicsB) feedCounters.put(topic, -1);
        }
        app.counters = feedCounters;

        String emailHash = AppConfig.getEmailHash();
        // The isEmpty check keeps a blank hash from matching any key. A hash found in either list
        // sets the supporter expiration preference.
        if (!emailHash.isEmpty() && feedCounters.containsKey(emailHash)) {
            Timber.w("Blogger recognized. We love our bloggers!");
            AppUtils.setPreferenceLong("SUPPORTER_EXPIRATION", 1L);
        }
    }

    /**
     * Returns 0 for an id that is not in the cache.
     */
    static int getMissingArticleCount(Context context, int feedId) {
        Feed feed = getFeed(context, feedId);
        return feed != null ? countMissingArticles(context, feed) : 0;
    }

    /**
     * Returns the feed's reported articleCount minus the Posts rows stored for it. For example, 40
     * reported and 35 stored gives 5; the result is negative if more rows are stored than
     * reported. Opens and closes its own helper and database just for this count.
     */
    static int countMissingArticles(Context context, Feed feed) {
        ArticlesDbHelper dbHelper = new ArticlesDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM Posts WHERE FeedID = ?", new String[]{String.valueOf(feed.id)});
        int currentCount = 0;
        if (cursor != null) {
            // COUNT(*) always yields exactly one row, so column 0 can be read after moveToFirst.
            cursor.moveToFirst();
            currentCount = cursor.getInt(0);
            cursor.close();
        }
        db.close();
        dbHelper.close();

        Timber.d("Verifying missing articles %d total and current have %d", feed.articleCount, currentCount);
        return feed.articleCount - currentCount;
    }


    // Returns the entry listed just before the given one
    static String getAdjacentFeedTitle(Context context, int feedId, String feedTitle) {
        // Walks topicsA, then topicsB. A match in topicsA returns the topicsA entry before it, or
        // "" for the first. A match in topicsB returns the earlier topicsB entry, or "" for the
        // first, because lastFeedTitle does not carry over from topicsA. For example, topicsA
        // [a,b,c] with "b" gives "a". With no match the last topicsB entry comes back, or "" if
        // topicsB is empty.
        Feed feed = getFeed(context, feedId);
        String lastFeedTitle = "";
        String prevFeedTitle = "";
        for (String title : feed.topicsA) {
            if (title.equals(feedTitle)) return prevFeedTitle;
            prevFeedTitle = title;
        }
        for (String title : feed.topicsB) {
            if (title.equals(feedTitle)) return lastFeedTitle;
            lastFeedTitle = title;
        }
        return lastFeedTitle;
    }
    /**
     * "Visible" here means status == 1, not the visible flag, which getPinnedFeeds uses. Keys are
     * read in ascending order, so append keeps the new array sorted cheaply.
     */
    static SparseArray<Feed> getVisibleFeeds(Context context) {
        SparseArray<Feed> feedList = getAllFeeds(context);
        SparseArray<Feed> visibleFeeds = new SparseArray<>();
        for (int i = 0; i < feedList.size(); i++) {
            Feed feed = (Feed) feedList.valueAt(i);
            if (feed.status == 1) visibleFeeds.append(feed.id, feed);
        }
        return visibleFeeds;
    }
    /**
     * Fills the application-level cache lazily on first use. Later calls return that same array,
     * so callers only see table changes after refreshFeedCache replaces it.
     */
    static SparseArray<Feed> getAllFeeds(Context context) {
        MMMApplication app = getApp(context);
        SparseArray<Feed> feedsById = app.feedsById;
        if (null == feedsById) {
            feedsById = loadFeedsFromDb(context);
            app.feedsById = feedsById;
        }
        return feedsById;
    }
    /**
     * Builds one Feed per Feeds row through the cursor constructor, keyed by id.
     * SparseArray.append falls back to a sorted insert, so the row order does not matter.
     */
    private static SparseArray<Feed> loadFeedsFromDb(Context context) {
        SparseArray<Feed> feedsById = new SparseArray<>();
        ArticlesDbHelper dbHelper = new ArticlesDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor feedCursor = db.rawQuery("SELECT * FROM Feeds", null);
        if (feedCursor != null) {
            while (feedCursor.moveToNext()) {
                Feed feed = new Feed(feedCursor);
                feedsById.append(feed.id, feed);
            }
            feedCursor.close();
        }
        db.close();
        dbHelper.close();
        return feedsById;
    }
    /**
     * Looks up the counters entry for the old email, or for the new one when the old email is
     * empty. Returns 0 when there is no entry, 1 when the entry equals oldCount, and 2 when it
     * differs and the old email was not empty. For example, counters {h:7} with oldEmail h and
     * oldCount 3 gives 2. app.counters must already have been set by refreshFeedCache.
     */
    static int matchBloggerState(Context context, int oldCount, String oldEmail, String newEmail) {
        final int UNCHANGED = 0;
        final int SAME_EMAIL_OTHER_COUNT = 1;

        int outcome = UNCHANGED;
        MMMApplication app = getApp(context);

        boolean emailRemoved = oldEmail.isEmpty();
        String comparisonEmail = emailRemoved ? newEmail : oldEmail;
        Integer counter = app.counters.get(comparisonEmail);
        if (counter != null) {
            if (counter == oldCount) {
                outcome = SAME_EMAIL_OTHER_COUNT;
            } else if (!emailRemoved) {
                outcome = 2;
            }
        }
        return outcome;
    }
    /**
     * Feeds that are subscribed and have status 1.
     */
    static SparseArray<Feed> getSubscribedFeeds(Context context) {
        SparseArray<Feed> feedList = getAllFeeds(context);
        SparseArray<Feed> subbedFeeds = new SparseArray<>();
        for (int i = 0; i < feedList.size(); i++) {
            Feed feed = (Feed) feedList.valueAt(i);
            if (feed.subscribed && feed.status == 1)
                subbedFeeds.append(feed.id, feed);
        }
        return subbedFeeds;
    }
    /**
     * Union of the pinned (visible) and subscribed feeds, both limited to status 1.
     */
    static SparseArray<Feed> getNotifiedFeeds(Context context) {
        SparseArray<Feed> feedList = getAllFeeds(context);
        SparseArray<Feed> notifyFeeds = new SparseArray<>();
        for (int i = 0; i < feedList.size(); i++) {
            Feed feed = (Feed) feedList.valueAt(i);
            if ((feed.visible || feed.subscribed) && feed.status == 1)
                notifyFeeds.append(feed.id, feed);
        }
        return notifyFeeds;
    }

    /**
     * Feeds whose visible flag is set and whose status is 1.
     */
    static SparseArray<Feed> getPinnedFeeds(Context context) {
        SparseArray<Feed> feedList = getAllFeeds(context);
        SparseArray<Feed> visiblePinnedFeeds = new SparseArray<>();
        for (int i = 0; i < feedList.size(); i++) {
            Feed feed = (Feed) feedList.valueAt(i);
            if (feed.visible && feed.status == 1) visiblePinnedFeeds.append(feed.id, feed);
        }
        // When no feed qualifies, feed 1 is made visible through setFeedVisibility. That writes
        // the table, logs analytics, rebuilds the cache and may fetch posts, so the result always
        // holds key 1.
        if (visiblePinnedFeeds.size() < 1) {
            FeedManager.setFeedVisibility(context,1,true);
            // getFeed reads the cache that setFeedVisibility has just rebuilt; the value is null
            // if there is no feed 1.
            visiblePinnedFeeds.append(1, FeedManager.getFeed(context, 1));
        }
        return visiblePinnedFeeds;
    }

    // Passes the message on with the feed id in arg1 and the original arg1 in arg2
    private static boolean swapMessageArgs(
            Handler.Callback callback,
            int newVisibility,
            Message origMessage) {
        // For example, a message with arg1 5 and feed id 9 leaves with arg1 9 and arg2 5. The
        // method returns true whether or not a callback was given, so the message always counts as
        // handled.
        if (callback != null) {
            int oldVisibility = origMessage.arg1;
            origMessage.arg1 = newVisibility;
            origMessage.arg2 = oldVisibility;
            callback.handleMessage(origMessage);
        }
        return true;
    }



    private static void onUnsubscribeComplete(String feedTopic,
                                              Context context,
                                              int feedId,
                                              Handler.Callback callback,
                                              Task<Void> task) {
        String msg = String.format("FCM %s unsubscribed", feedTopic);
        // Subscribed is set to 0 only when the topic call succeeded; the refresh then brings the
        // cache in line with the row.
        if (task.isSuccessful()) {
            AppUtils.executeSql(context,
                    String.format(Locale.US, "UPDATE Feeds SET Subscribed = 0 WHERE ID = %d", feedId));
            Bundle params = new Bundle();
            params.putInt("feed_id", feedId);
            FirebaseAnalytics.getInstance(context).logEvent("feed_unsubscribe", params);
            refreshFeedCache(context);
        } else {
            msg = String.format("FCM %s unsubscribe failed", feedTopic);
        }
        Timber.d(msg);
        // Called after both outcomes with an empty Message, as in subscribeToFeed.
        if (callback != null) {
            callback.handleMessage(Message.obtain());
        }
    }

    /**
     * Writes the Visibility column, logs feed_visible or feed_hidden, and refreshes the cache
     * before branching, so getMissingArticleCount reads the updated feed.
     */
    static void updateFeedVisibility(Context context, int id, boolean isVisible, Handler.Callback callback) {
        Timber.i("Set feed %d to visible = %b", id,isVisible);
        AppUtils.executeSql(context,
                String.format(Locale.US, "UPDATE Feeds SET Visibility = %d WHERE ID = %d", isVisible ? 1 : 0, id));

        Bundle params = new Bundle();
        params.putInt("feed_id", id);
        String event = isVisible ? "feed_visible" : "feed_hidden";
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
        refreshFeedCache(context);
        if (isVisible) {
            // The callback waits for fetchNewPosts only when the feed is being shown, the network
            // is up and articles are missing; then swapMessageArgs puts the feed id into arg1. In
            // every other case it gets a blank Message at once.
            if (AppUtils.isNetworkConnected(context) && getMissingArticleCount(context,id)>0) {
                PostManager.fetchNewPosts(context,false, origMsg -> swapMessageArgs(callback,id,origMsg));
            } else {
                if (callback != null) callback.handleMessage(new Message());
            }
        } else {
            if (callback != null) callback.handleMessage(new Message());
        }
    }
    /**
     * Copies the keys in the array's ascending key order.
     */
    private static int[] toKeyArray(SparseArray<Feed> list) {
        int[] keys = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            keys[i] = list.keyAt(i);
        }
        return keys;
    }
    static int[] getAllFeedIds(Context context) {
        return toKeyArray(getAllFeeds(context));
    }
    /**
     * The application context must be an MMMApplication, otherwise the cast throws
     * ClassCastException.
     */
    private static MMMApplication getApp(Context context) {
        return (MMMApplication)context.getApplicationContext();
    }
    static int[] getVisibleFeedIds(Context context) {
        return toKeyArray(getVisibleFeeds(context));
    }
    static Feed getFeed(Context context,int feedId) { return getAllFeeds(context).get(feedId);}
    /**
     * The feedicons folder and icon<id>.webp name match what cacheFeedIcons saves. For example,
     * feed 7 gives <filesDir>/Pictures/feedicons/icon7.webp.
     */
    static String getFeedIconPath(Context context, int feedId) {
        return String.format(Locale.US, "%s/Pictures/feedicons/icon%d.webp", context.getApplicationContext().getFilesDir(), feedId);
    }
    /**
     * Fetches the remote feed list and merges it into Feeds in one transaction. Ids already in the
     * cache get an UPDATE of their server fields, and new ids get an INSERT with Subscribed and
     * Visibility set to 0, plus the HAVE_NEW_FEED flag. Updates never touch the local Subscribed
     * or Visibility columns, and entries with id <= 0 are skipped.
     */
    static void syncRemoteFeeds(final Context context) {
        RemoteDbRequests.requestGetFeeds(context, new RemoteCallback(){
            @Override public void onError(String result) {
                Timber.e("Error when attempting to retrieve feed list %s", result);
            }
            @Override public void onSuccess(String result) {
                ArticlesDbHelper dbHelper = new ArticlesDbHelper(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    db.beginTransaction();
                    JSONArray feedJsonList = new JSONArray(result);
                    if (feedJsonList.length() > 0) {
                        // Chooses insert or update from the cache, not from a query, so the cache
                        // has to match the table. It is loaded here if it is still empty.
                        SparseArray<Feed> existing = getAllFeeds(context);
                        SQLiteStatement insertStmt = db.compileStatement(
                                "INSERT INTO Feeds (ID,Status,Subscribed,Visibility,TopicID,LastUpdate,Title,ContentURL,IconURL,Description,Extras) " +
                                        "VALUES (?,?,0,0,?,?,?,?,?,?,?)");
                        SQLiteStatement updateStmt = db.compileStatement(
                                "UPDATE Feeds " +
                                        "SET Status = ?,TopicID = ?,LastUpdate = ?,Title = ?,ContentURL = ?, " +
                                        "IconURL = ?,Description = ?,Extras = ? " +
                                        "WHERE ID = ?");
                        for (int i = 0; i < feedJsonList.length(); i++) {
                            Feed feed = new Feed(feedJsonList.getJSONObject(i));
                            if (feed.id > 0) {
                                if (null != existing.get((feed.id))) {
                                    // One compiled statement is reused for each row; the bindings
                                    // are reset before the new values go in. A null string field
                                    // makes bindString throw, which aborts the whole batch.
                                    updateStmt.clearBindings();
                                    updateStmt.bindLong(1, feed.status);
                                    updateStmt.bindString(2, feed.topicId);
                                    updateStmt.bindString(3, feed.lastUpdate);
                                    updateStmt.bindString(4, feed.title);
                                    updateStmt.bindString(5, feed.contentUrl);
                                    updateStmt.bindString(6, feed.iconUrl);
                                    updateStmt.bindString(7, feed.description);
                                    updateStmt.bindString(8, feed.extra);
                                    updateStmt.bindLong(9, feed.id);
                                    updateStmt.executeUpdateDelete();
                                } else {
                                    AppUtils.setPreferenceBoolean("HAVE_NEW_FEED", true);
                                    insertStmt.clearBindings();
                                    insertStmt.bindLong(1, feed.id);
                                    insertStmt.bindLong(2, feed.status);
                                    insertStmt.bindString(3, feed.topicId);
                                    insertStmt.bindString(4, feed.lastUpdate);
                                    insertStmt.bindString(5, feed.title);
                                    insertStmt.bindString(6, feed.contentUrl);
                                    insertStmt.bindString(7, feed.iconUrl);
                                    insertStmt.bindString(8, feed.description);
                                    insertStmt.bindString(9, feed.extra);
                                    insertStmt.executeInsert();
                                }
                            }
                        }
                        insertStmt.close();
                        updateStmt.close();
                        // Reached only for a non-empty array with no exception. Otherwise
                        // endTransaction rolls back every row of this batch.
                        db.setTransactionSuccessful();
                    }
                } catch (Exception ex) {
                    Timber.e("getRemoteFeeds json parse error");
                } finally {
                    db.endTransaction();
                    db.close();
                    dbHelper.close();
                }
                // Runs even after a failed sync, so the cache is rebuilt from whatever the table
                // holds.
                FeedManager.refreshFeedCache(context);
                if (AppUtils.isNetworkConnected(context)) FeedManager.cacheFeedIcons(context);
                // First run only. The flag is cleared even when feed 1 is absent, so this block
                // runs once. It makes feed 1 visible, and subscribes to it when both notification
                // preferences are on (they default to true).
                if (AppUtils.getPreferenceBoolean("firstLaunchWithFeeds", true)) {
                    Feed firstFeed = FeedManager.getFeed(context, 1);
                    AppUtils.setPreferenceBoolean("firstLaunchWithFeeds", false);
                    if (firstFeed != null) {
                        if (!firstFeed.visible)
                            FeedManager.setFeedVisibility(context, firstFeed.id, true);
                        if (!firstFeed.subscribed &&
                                AppUtils.getPreferenceBoolean("PREF_POST_NOTIFICATIONS_ENABLED", true) &&
                                AppUtils.getPreferenceBoolean("PREF_BACKGROUND_SYNC_ENABLED", true)) {
                            FeedManager.subscribeToFeed(context, firstFeed, null);
                        }
                    }
                }
            }});
    }
    static int[] getPinnedFeedIds(Context context) {
        return toKeyArray(getPinnedFeeds(context));
    }
    static int[] getNotifiedFeedIds(Context context) {
        return toKeyArray(getNotifiedFeeds(context));
    }
    static void setFeedVisibility(Context context, int feedId, boolean isVisible) {
        updateFeedVisibility(context, feedId, isVisible, null);
    }
    static void subscribeToFeedById(Context context, int feedId) {
        subscribeToFeed(context, FeedManager.getFeed(context, feedId), null);
    }

}
