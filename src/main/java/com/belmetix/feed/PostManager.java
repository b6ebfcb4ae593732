/*
 * Keeps the local Posts table of stored articles in step with the remote service and with the
 * user's actions. Flag changes (read, unread, favorite, offline) are written to SQLite, logged as
 * analytics events and reported through RemoteDbRequests. Sync starts in fetchNewPosts, which
 * compares the reply's per-article timestamps, comment counts and image flags with local rows,
 * deletes local rows the reply no longer lists, then calls fetchRemoteArticles, whose reply
 * storeArticles inserts or updates and turns into new-post broadcasts and notifications. Offline
 * reading runs in OfflinePostTask, which fetches missing content, saves images as WEBP files under
 * Pictures/<post label>/ and points the content's img tags at those files. Methods that query
 * directly open a fresh ArticlesDbHelper per call, so no connection is shared between them.
 */
package com.belmetix.feed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;


import timber.log.Timber;

/**
 * Almost all members are static; makeOffline and startOfflineTask are instance methods but read no
 * instance state, so any instance behaves the same.
 */
class PostManager {

    static final Integer RETRY_LIMIT = 4;

    private final static Integer BATCH_SIZE = 50;

    /**
     * Set the post To unread
     * @param postCtx   The Post
     */
    static void setPostUnread(final Context appCtx, final FirebaseAnalytics mFirebaseAnalytics, final RssPost postCtx) {
        // Both the read flag and the read timestamp are cleared, so the post looks never opened.
        // Locale.US keeps the formatted integer ids in ASCII digits inside the SQL text.
        AppUtils.executeSql(appCtx,
                String.format(Locale.US,"UPDATE Posts SET IsRead = 0, LastRead = '' WHERE FeedID = %d AND GUID = %d",
                        postCtx.getFeedId(),
                        postCtx.getGuid()));
        // The analytics bundle carries the feed id, the post GUID and the title, the same three
        // keys every flag method in this class logs.
        Bundle bundle = new Bundle();
        bundle.putInt("feed_id", postCtx.getFeedId());
        bundle.putInt("post_id", postCtx.getGuid());
        bundle.putString("post_title", String.valueOf(postCtx.getTitle()));
        mFirebaseAnalytics.logEvent("set_post_unread", bundle);
        // The local row changes first; the remote mark then follows with the post's composite key
        // from getIdentifier.
        RemoteDbRequests.markUnread(appCtx, postCtx.getIdentifier());
    }

    /**
     * Scales a bitmap based on a width and height while preserving aspect ratio
     * @param bitmap    The bitmap to scale
     * @param width     The max width
     * @param height    The max height
     * @return          The scaled bitmap
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // Non-positive bounds return the input untouched. Otherwise one side of the box is shrunk
        // to match the source aspect: a 400x200 source (ratio 2.0) into 100x100 gives 100/100 =
        // 1.0, which is not above 2.0, so height becomes 100 / 2.0 = 50 and the result is 100x50.
        if (height > 0 && width > 0) { // make function more idiot proof by verifying args
            float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
            // A box wider than the source ratio is limited by its height: a 200x400 source (ratio
            // 0.5) into 100x100 gives 1.0 > 0.5, so width becomes 100 * 0.5 = 50 and the result is
            // 50x100.
            if ((float) width / height > ratio) {
                width = (int) (height * ratio);
            } else {
                height = (int) (width / ratio);
            }
            // The int casts truncate, so a side can come out a pixel short of the exact ratio; the
            // filter flag asks for smoothed resampling.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }

    /**
     * Save a bitmap to internal storage
     * @param appCtx    Application context
     * @param postId    The post identifier
     * @param filename  The file name
     * @param bitmap    The bitmap to store
     */
    static String saveBitmapToStorage(final Context appCtx, final String postId, final String filename, final Bitmap bitmap, final int quality, final Bitmap.CompressFormat format) {

        // Files go under the app's internal files directory in Pictures/<postId>/, so all images
        // of one post share a folder that removeOfflineArticle can delete as a whole.
        String dstPath = appCtx.getApplicationContext().getFilesDir() + "/Pictures/" + postId + "/";
        File file = new File(dstPath);
        // mkdirs also creates missing parents; its result is not checked, so a failure only
        // surfaces as the stream exception below.
        if(!file.exists())
            file.mkdirs();
        // The full path is built before writing and is returned whether or not the write succeeds;
        // errors are only logged.
        dstPath = dstPath + filename;
        FileOutputStream fileOutput = null;
        try {
            fileOutput = new FileOutputStream(dstPath);
            // compress encodes at the given quality, a value from 0 to 100, straight into the file
            // stream; its boolean result is not read.
            bitmap.compress(format, quality, fileOutput);
        } catch (Exception e) {
            Timber.e("imgDownload error occurred: %s", e.toString());
        } finally {
            try {
                if(fileOutput != null)
                    fileOutput.close();
            } catch (Exception e) {
                Timber.e(e, "Exception in saveToInternalStorage");
            }
        }
        return dstPath;
    }

    /**
     * Search all remote articles
     * @param appCtx        Application context
     * @param searchString  The search query string
     */
    static void searchArticles(final Context appCtx, final String searchString, final ArticleCallback callback) {
        Timber.w("searchArticles: searching for query string: %s", searchString);
        // The saved FEED_FILTER preference, 0 when unset, is sent along with the query.
        int feedFilter = AppUtils.getPreferenceInt("FEED_FILTER", 0);
        RemoteDbRequests.searchArticles(appCtx, searchString, feedFilter, new RemoteCallback() {
            @Override
            public void onSuccess(String response) {
                // Results go through storeArticles with an empty feed array, so every stored post
                // is loaded for comparison, and with alerts off. The returned keys follow the
                // reply's order, with null in slots whose entry was not a JSON object.
                PostKey[] guids = storeArticles(appCtx, response, new int[]{}, false);
                Timber.w("searchVolleyRet: returned search results: %d", guids.length);
                callback.onLoaded(guids);
            }

            @Override
            public void onError(String response) {
                // The callback hears about the error before it is logged.
                callback.onError(response);
                Timber.e(response, "Search error");
            }
        });
    }

    /**
     * Sends a local notification
     * @param appCtx    Application context
     * @param msgText   Text to display inside the notification
     * @param post      The related post
     */
    static void sendLocalNotification(final Context appCtx, final String msgTitle, final String msgText, final RssPost post, final String msgIconFile) {

        Timber.d("sending local notification for %s",msgText);
        // Building the notification blocks on Glide loads through submit().get(), which Glide does
        // not allow on the main thread, so the work runs on a new plain thread and this method
        // returns at once.
        new Thread(() -> buildNotification(appCtx, post, msgTitle, msgText, msgIconFile)).start();
    }

    /**
     * Set the post as favorite
     * @param postCtx   The Post
     */
    static void setPostFavorite(final Context appCtx, final FirebaseAnalytics mFirebaseAnalytics, final RssPost postCtx) {
        // Only the favorite flag changes; unlike the read methods, no timestamp column is touched.
        AppUtils.executeSql(appCtx,
                String.format(Locale.US,"UPDATE Posts SET IsFavorite = 1 WHERE FeedID = %d AND GUID = %d",
                        postCtx.getFeedId(),
                        postCtx.getGuid()));
        Bundle bundle = new Bundle();
        bundle.putInt("feed_id", postCtx.getFeedId());
        bundle.putInt("post_id", postCtx.getGuid());
        bundle.putString("post_title", String.valueOf(postCtx.getTitle()));
        mFirebaseAnalytics.logEvent("set_post_favorite", bundle);
        // The remote favorite is added after the local row is updated and the event logged.
        RemoteDbRequests.addFavorite(appCtx, postCtx.getIdentifier());
    }

    /**
     * Set the post as read
     * @param postCtx   The Post
     * @param viewEvent Request that the event be logged as a view event
     */
    static void setPostRead(final Context appCtx, final FirebaseAnalytics mFirebaseAnalytics, final RssPost postCtx, final boolean viewEvent) {
        // Marking read also stamps LastRead with SQLite's local time and clears HasUpdate, the
        // flag storeArticles sets when a stored post changes remotely.
        AppUtils.executeSql(appCtx,
                String.format(Locale.US,"UPDATE Posts SET IsRead = 1, LastRead = datetime('now', 'localtime'), HasUpdate = 0 WHERE FeedID = %d AND GUID = %d",
                        postCtx.getFeedId(),
                        postCtx.getGuid()));
        Bundle bundle = new Bundle();
        bundle.putInt("feed_id", postCtx.getFeedId());
        bundle.putInt("post_id", postCtx.getGuid());
        bundle.putString("post_title", String.valueOf(postCtx.getTitle()));
        // The caller picks the event: view_post when opening the article caused the read,
        // set_post_read otherwise; the bundle is the same.
        if (viewEvent)
            mFirebaseAnalytics.logEvent("view_post", bundle);
        else
            mFirebaseAnalytics.logEvent("set_post_read", bundle);
        RemoteDbRequests.markRead(appCtx, postCtx.getIdentifier());

    }

    /**
     * Compares the remote posts of the notified feeds with the local database
     * @param appCtx        The application context
     * @param disableAlert  Passed on to the article store, where it enables alerts for new articles
     * @param responseListener   Listener notified with the number of new posts
     */
    static void fetchNewPosts(final Context appCtx, final boolean disableAlert, final Handler.Callback responseListener) {
        // Only feeds returned by getNotifiedFeedIds are checked. With none, the method returns
        // before any request and responseListener is never called.
        int[] feedIds = FeedManager.getNotifiedFeedIds(appCtx);
        if(feedIds.length < 1) {
            Timber.e("No visible feeds found. Cannot get new posts.");
            return;
        }
        RemoteDbRequests.sendFeedIds(appCtx, feedIds, new RemoteCallback() {
            @Override
            public void onSuccess(String response) {
                // The database is opened inside the callback, so it belongs to this one reply.
                // releaseOnError tells the finally block whether it still has to end a transaction
                // and close the database.
                SQLiteDatabase db_ = new ArticlesDbHelper(appCtx).getWritableDatabase();
                // This sum is what responseListener receives in arg1; it stays 0 unless the reply
                // gets as far as the counting loop.
                int newPostsCount = 0;
                // an empty reply or a failure before the first commit releases the database too
                boolean releaseOnError = true;
                try {
                    // The reply is read as an array of [feedId, [[guid, lastModified,
                    // commentsCount, imgOptimized], ...]] pairs, matching the optInt and
                    // optJSONArray indexes used below.
                    JSONArray remoteVals = new JSONArray(response);
                    // remoteNew maps a feed id to its count of new or changed articles; remoteFull
                    // maps a feed id to how many articles the reply listed for it.
                    SparseIntArray remoteNew = new SparseIntArray();
                    SparseIntArray remoteFull = new SparseIntArray();
                    if(remoteVals.length() < 1) {
                        Timber.e("failed to retrieve feedArticles. response is empty");
                    } else {
                        // localPosts is a feed id by GUID table of snapshots for posts of visible
                        // or subscribed feeds; entries still unmatched after the loop become the
                        // deletion candidates.
                        Table localPosts = HashBasedTable.create();
                        // strftime('%s', ...) turns LastModified into Unix seconds so it can be
                        // compared as an int with the reply's second field.
                        Cursor c = db_.rawQuery("SELECT FeedID, GUID, strftime('%s',LastModified), CommentsCount, ImgOptimized FROM Posts INNER JOIN Feeds ON Posts.FeedID = Feeds.ID WHERE Feeds.Visibility = 1 OR Feeds.Subscribed = 1",null);
                        if(c != null) {
                            while(c.moveToNext()) {
                                // Constructor arguments follow the SELECT column order: feed id,
                                // GUID, modified seconds, comment count, image flag.
                                PostSnapshot p = new PostSnapshot(c.getInt(0),
                                        c.getInt(1),
                                        c.getInt(2),
                                        c.getInt(3),
                                        c.getInt(4));
                                localPosts.put(c.getInt(0), c.getInt(1), p);
                            }
                            c.close();
                        }

                        // From here until a commit, a failure has to end the open transaction and
                        // close the database in the finally block. Between the commits, db_ is
                        // closed on the normal path only.
                        releaseOnError = true;
                        // One transaction covers all comment and image updates, so they are
                        // committed together rather than once per row.
                        db_.beginTransaction();
                        // The statement is compiled once and rebound for each changed article.
                        SQLiteStatement updStmt = db_.compileStatement("UPDATE Posts SET CommentsCount = ?, ImgOptimized = ? WHERE FeedID = ? AND GUID = ?");
                        for (int feedIndex = 0; feedIndex < remoteVals.length(); feedIndex++) {
                            JSONArray feed = remoteVals.optJSONArray(feedIndex);
                            // Malformed entries are skipped instead of failing the whole reply: a
                            // non-array feed entry, a feed id below 1, or a missing article list
                            // each log and continue.
                            if(feed == null) {
                                Timber.e("Found an invalid json feed at %d", feedIndex);
                                continue;
                            }
                            int feedId = feed.optInt(0,0);
                            if(feedId < 1) {
                                Timber.e("Invalid feed ID retrieved at index: %d", feedIndex);
                                continue;
                            }
                            JSONArray articleList = feed.optJSONArray(1);
                            if(articleList == null) {
                                Timber.e("Invalid article list at feed %d", feedId);
                                continue;
                            }
                            // The full count includes articles skipped as invalid below; it feeds
                            // the sanity check after the commit.
                            remoteFull.append(feedId, articleList.length());
                            int newCount = 0;
                            for (int articleIndex = 0; articleIndex < articleList.length(); articleIndex++) {
                                JSONArray article = articleList.optJSONArray(articleIndex);
                                if(article == null) {
                                    Timber.e("Found invalid article at feed %d and index %d",feedId, articleIndex);
                                    continue;
                                }
                                // A missing or non-numeric GUID reads as 0.
                                int guid = article.optInt(0,0);
                                PostSnapshot lp = (PostSnapshot) localPosts.get(feedId,guid);
                                // A GUID not stored locally counts as new.
                                if(lp == null) {
                                    newCount++;
                                } else {
                                    // A known post counts again when the remote modification time
                                    // in seconds differs from the local one, so edited articles
                                    // are fetched too; local 1700 against remote 1750 adds one.
                                    if(article.optInt(1,0) != lp.lastModified)
                                        newCount++;
                                    int commentCount = article.optInt(2,0);
                                    int imgOpt = article.optInt(3,0);
                                    // && binds tighter than ||, so the row is updated when the
                                    // remote comment count is positive and differs, or when the
                                    // image flag differs. A remote count of 0 alone never
                                    // overwrites a stored count: local 5, remote 0, same flag
                                    // leaves the row untouched.
                                    if(commentCount > 0 && commentCount != lp.commentsCount
                                            || lp.imgOptimized != imgOpt) {
                                        updStmt.clearBindings();
                                        updStmt.bindLong(1, commentCount);
                                        updStmt.bindLong(2, imgOpt);
                                        updStmt.bindLong(3, feedId);
                                        updStmt.bindLong(4, guid);
                                        updStmt.executeUpdateDelete();

                                    }
                                    // Marking the snapshot matched keeps it out of the deletion
                                    // pass; the put stores the same object back under the same
                                    // key, so the table does not grow.
                                    lp.matched = true;
                                    localPosts.put(feedId, guid, lp);
                                }
                            }
                            // Every valid feed gets a remoteNew entry, even with a count of 0, so
                            // the later article fetch includes all of them.
                            remoteNew.append(feedId, newCount);
                        }

                        // The updates are committed before any deletion decision is made.
                        db_.setTransactionSuccessful();
                        db_.endTransaction();
                        // From here the normal path closes the database itself, so the finally
                        // block must not close it again.
                        releaseOnError = false;

                        boolean isResponseInvalid = false;
                        // Deletion is skipped for the whole reply if any feed lists fewer than 80%
                        // of its local posts: 20 local posts and 15 remote gives 16 > 15, so
                        // nothing is deleted; with 16 remote, 16 > 16 is false and deletion goes
                        // ahead.
                        for (int i = 0; i < remoteFull.size(); i++) {
                            int ii = remoteFull.keyAt(i);
                            int val = remoteFull.get(ii);
                            // row() gives an empty map, not null, for a feed with no local posts,
                            // so 0 * 0.8 never exceeds the count and such a feed never blocks
                            // deletion.
                            Map<Integer, PostSnapshot> fArt = localPosts.row(ii);
                            if(fArt != null && fArt.size() * 0.8 > val) {
                                Timber.e("Invalid response found for feed %d. Article deletion aborted. %d remote and %d local", ii, val, fArt.size());
                                isResponseInvalid = true;
                            }
                        }

                        if (!isResponseInvalid) {
                            SQLiteStatement sqlSrt = db_.compileStatement("DELETE FROM Posts WHERE FeedID = ? AND GUID = ?");
                            // The second transaction gets the same release-on-failure handling as
                            // the first.
                            releaseOnError = true;
                            db_.beginTransaction();
                            // Every local snapshot of a visible or subscribed feed that the reply
                            // did not list is deleted, which includes posts of feeds that are
                            // absent from the reply entirely.
                            for (Table.Cell cell : (Set<Table.Cell>) localPosts.cellSet()) {
                                PostSnapshot p = (PostSnapshot) cell.getValue();
                                if (p != null && !p.matched) {
                                    Integer first = (Integer) cell.getRowKey();
                                    Integer second = (Integer) cell.getColumnKey();
                                    if (first != null && second != null) {
                                        sqlSrt.clearBindings();
                                        sqlSrt.bindLong(1, first);
                                        sqlSrt.bindLong(2, second);
                                        sqlSrt.executeUpdateDelete();
                                        Timber.d("Deleted post with feedId = %d and guid = %d", first, second);
                                    }
                                }
                            }
                            db_.setTransactionSuccessful();
                            db_.endTransaction();
                            releaseOnError = false;
                        }

                        // Closed here on the normal path; releaseOnError is false, so the finally
                        // block skips its own close.
                        db_.close();

                        // remoteNew has an entry whenever at least one feed entry was valid, so
                        // this runs even when every count is 0.
                        if(remoteNew.size() > 0) {
                            int[] fFeeds = new int[remoteNew.size()];
                            boolean massiveAdd = false;
                            for (int i = 0; i < remoteNew.size(); i++) {
                                fFeeds[i] = remoteNew.keyAt(i);
                                int val = remoteNew.valueAt(i);
                                newPostsCount += val;
                                // massiveAdd becomes true if any one feed has more than 10 new
                                // articles; the negation below then passes false in that case and
                                // true otherwise as fetchRemoteArticles' disableNot argument.
                                // Counts of 3 and 12 give true, negated to false.
                                if(val > 10)
                                    massiveAdd = true;
                            }
                            massiveAdd = !massiveAdd;
                            // The article fetch gets every valid feed id and the caller's
                            // disableAlert, and its reply is stored through storeArticles.
                            fetchRemoteArticles(appCtx, fFeeds, massiveAdd, disableAlert);
                        }
                    }
                } catch (Exception e) {
                    // A parse or SQL error is logged and the listener still runs below with the
                    // count reached so far.
                    Timber.e("Error when evaluating response in efficient feed check: %s", e.toString());
                } finally {
                    if (releaseOnError) {
                        // Ending the transaction without setTransactionSuccessful rolls back its
                        // uncommitted changes before the close.
                        if (db_.inTransaction()) { db_.endTransaction(); }
                        db_.close();
                    }
                }
                // After any outcome of onSuccess, the listener gets arg1 holding the summed counts
                // of new or changed articles, or 0.
                if (responseListener != null) {
                    Message msg = new Message();
                    msg.arg1 = newPostsCount;
                    responseListener.handleMessage(msg);
                }
            }

            @Override
            public void onError(String error) {
                // On a request error the listener gets a fresh Message, whose arg1 is 0.
                Timber.e("Invalid response from efficient feed check: %s", error);
                if (responseListener != null)
                    responseListener.handleMessage(new Message());
            }
        });

    }

    /**
     * Recursively delete all files inside a directory
     * @param dir The directory to delete
     */
    private static void deleteRecursively(File dir) {
        // Children are deleted first because File.delete only removes an empty directory; for a
        // path that does not exist delete just returns false.
        if(dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                deleteRecursively(child);
            }
        }
        Timber.d("Delete Image %s", dir.getName());
        dir.delete();
    }

    /**
     * Download and convert image to webp
     * @param appCtx    The application context
     * @param imgSrc    URL of image
     * @param postId    PostId the image is for
     * @param filename  Filename for the image
     */
    private static void downloadImage(final Context appCtx, final String imgSrc, String postId, String filename) {
        // The path matches saveBitmapToStorage's layout, so an image already saved for this post
        // under this name is not downloaded again.
        String path = appCtx.getApplicationContext().getFilesDir() + "/Pictures/" + postId + "/" + filename;
        File fImg = new File(path);
        if(!fImg.exists()) {
            try {
                // The bound is half of the value scaleByDensity returns for the dp width, rounded:
                // 1080 gives a 540 by 540 box, inside which fitCenter keeps the image's aspect.
                int scaledSize = Math.round(AppUtils.scaleByDensity(AppUtils.getDpWidth(), appCtx) / 2f);
                RequestOptions options  = new RequestOptions().fitCenter().override(scaledSize, scaledSize);
                // submit().get() blocks the calling thread until Glide has loaded and decoded the
                // image; this method runs from OfflinePostTask's background work.
                Bitmap srcBitmap = Glide.with(appCtx)
                        .asBitmap()
                        .apply(options)
                        .load(imgSrc)
                        .submit()
                        .get();
                // Whatever the source format, the file is written as WEBP at quality 70 under the
                // name the caller chose.
                String webpPath = saveWebpBitmap(appCtx, postId, filename, srcBitmap);
                Timber.d("file_downloaded (%d) %s", scaledSize, webpPath);
            } catch (Exception e) {
                Timber.e("downloadImage %s", "Error downloading " + imgSrc + ": " + e.toString());
            }
        }
    }

    /**
     * Retrieve a random RssPost from db
     * @param context   Application context
     */
    static RssPost getRandomPost(Context context) {
        // An empty RssPost is returned when no row matches, so callers always get an object.
        RssPost p = new RssPost();
        ArticlesDbHelper sqlHelper = new ArticlesDbHelper(context);
        SQLiteDatabase db_ = sqlHelper.getReadableDatabase();
        // Only posts of visible, active feeds (Visibility = 1, Status = 1) are candidates, and
        // ORDER BY RANDOM() LIMIT 1 picks one. The replace calls qualify the Title and Description
        // columns with the Posts table for the join.
        Cursor c = db_.rawQuery(String.format(Locale.US, AppUtils.POST_SELECT_NO_CONTENT + " INNER JOIN Feeds ON Posts.FeedID = Feeds.ID WHERE Feeds.Visibility = 1 AND Feeds.Status = 1 ORDER BY RANDOM() LIMIT 1")
                .replace("Title","Posts.Title")
                .replace("Description","Posts.Description"), null);
        if(c != null) {
            if(c.moveToFirst()) {
                // true selects the cursor layout without content, matching POST_SELECT_NO_CONTENT.
                p = new RssPost(c, true);
            }
            c.close();
        }
        db_.close();
        sqlHelper.close();
        return p;
    }

    /**
     * Stores response content as articles in database
     * @param appCtx        The application context
     * @param response      JSON string response
     * @param disableAlert  When set, new articles of followed feeds trigger alerts
     */
    private static PostKey[] storeArticles(final Context appCtx, String response, int[] updateFeeds, boolean disableAlert) {
        // The reply is a JSON array of article objects, each parsed by RssPost's JSON constructor
        // and either inserted or compared with its stored row.
        SQLiteDatabase db_ = new ArticlesDbHelper(appCtx).getWritableDatabase();
        ContentValues row = new ContentValues();
        Table freshArticles = HashBasedTable.create();
        // Subscribed feeds are read once; only new articles of these feeds are gathered for
        // alerts.
        SparseArray<Feed> followed = FeedManager.getSubscribedFeeds(appCtx);
        // an empty reply or a failure before the commit releases the database too
        boolean releaseOnError = true;
        // Returned unchanged, with length 0, when the reply is empty or fails to parse before the
        // array is sized.
        PostKey[] postIds = {};
        try {
            JSONArray objArr = new JSONArray(response);
            if(objArr.length() < 1) {
                Timber.e("failed to retrieve feedArticles. response is empty");
                // This return still passes through the finally block, which closes the database
                // because releaseOnError is still true.
                return postIds;
            }

            Table stored = HashBasedTable.create();
            String updWhere = "";
            /*
             * Retrieve all matching feed articles in db for comparison
             */
            if(updateFeeds.length > 0)
                updWhere = String.format(Locale.US, " WHERE Feeds.ID IN (%s)", AppUtils.joinInts(updateFeeds));
            Cursor c = db_.rawQuery(String.format("SELECT FeedID, GUID, LastModified FROM Posts INNER JOIN Feeds ON Posts.FeedID = Feeds.ID%s", updWhere),null);
            if(c != null) {
                while (c.moveToNext()) {
                    // LastModified is kept as raw text; NULL is replaced by a fixed placeholder
                    // date text, so the post still counts as stored and is rewritten whenever the
                    // reply's update text differs from it.
                    stored.put(c.getInt(0), c.getInt(1), c.isNull(2) ? "1900-01-01 00:00:00" : c.getString(2));
                }
                c.close();
            }

            /*
             * loop through json objects and define logic
             */
            postIds = new PostKey[objArr.length()];
            // All inserts and updates for this reply run in one transaction and are committed
            // together.
            db_.beginTransaction();
            releaseOnError = true;
            // postIds has one slot per reply entry, filled in reply order; slots for entries that
            // are not JSON objects stay null.
            for (int i = 0; i < objArr.length(); i++) {
                JSONObject postObj = objArr.optJSONObject(i);
                if(postObj == null) {
                    Timber.e("Failed to retrieve jsonArticle");
                    continue;
                }

                RssPost r = new RssPost(postObj);
                PostKey post = r.getIdentifier();
                postIds[i] = post;

                /*
                 * Insert new row
                 */
                String lastMod = (String) stored.get(r.getFeedId(), r.getGuid());
                // A key missing from the stored table means a new post: it gets a full row with
                // read, favorite and offline flags cleared and empty content.
                if(lastMod == null) {
                    row.clear();
                    row.put("FeedID", r.getFeedId());
                    row.put("GUID", r.getGuid());
                    row.put("CommentsCount", r.getCommentsCount());
                    row.put("IsFavorite", 0);
                    row.put("IsOffline", 0);
                    row.put("IsRead", 0);
                    row.put("PubDate", r.getPubDate());
                    row.put("Title", r.getTitle());
                    row.put("Description", r.getDescription());
                    row.put("Link", r.getLink());
                    row.put("ImgOptimized", r.getImageFlags());
                    row.put("ImageURL", r.getImageUrl());
                    row.put("Content", "");
                    row.put("CommentsURL", r.getCommentsUrl());
                    row.put("LastModified", r.getUpdated());
                    db_.insert("Posts", null, row);
                    // Only new posts of subscribed feeds are gathered for alerts; updated posts
                    // never are.
                    if(followed.get(r.getFeedId()) != null)
                        freshArticles.put(r.getFeedId(),r.getGuid(),r);
                    continue;
                }

                /*
                 * Update existing row
                 */
                if(!lastMod.equals(r.getUpdated())) {
                    // An existing row is rewritten only when its update text differs exactly from
                    // the stored LastModified. Its flags and keys are kept, Content is emptied,
                    // and HasUpdate = 1 marks the change until setPostRead clears it.
                    row.clear();
                    row.put("CommentsCount", r.getCommentsCount());
                    row.put("PubDate", r.getPubDate());
                    row.put("Title", r.getTitle());
                    row.put("Description", r.getDescription());
                    row.put("Link", r.getLink());
                    row.put("ImgOptimized", r.getImageFlags());
                    row.put("ImageURL", r.getImageUrl());
                    row.put("Content", "");
                    row.put("CommentsURL", r.getCommentsUrl());
                    row.put("LastModified", r.getUpdated());
                    /* set update flag */
                    row.put("HasUpdate", 1);
                    // The where clause is built from the post's feed id and GUID formatted with
                    // Locale.US.
                    db_.update("Posts",
                            row,
                            String.format(Locale.US,"FeedID = %d AND GUID = %d", r.getFeedId(), r.getGuid()),
                            null);
                }
            }
            // The transaction is committed and the database closed before any alert is sent;
            // releaseOnError is cleared only after the close.
            db_.setTransactionSuccessful();
            db_.endTransaction();
            db_.close();
            releaseOnError = false;

            // Alerts go out only when the disableAlert argument is true, with one notifyNewPosts
            // call per subscribed feed that has new posts, each getting that feed's GUID-to-post
            // row.
            if(freshArticles.size() > 0 && disableAlert) {
                for (Integer f : (Set<Integer>) freshArticles.rowKeySet())
                    notifyNewPosts(appCtx, freshArticles.row(f));
            }
        } catch (Exception e) {
            // The error is logged and the partially filled postIds is still returned.
            Timber.e("Error when evaluating response in efficient feed check: %s", e.toString());
        } finally {
            if(releaseOnError) {
                // Ending the transaction without success rolls back every insert and update from
                // this reply.
                if (db_.inTransaction()) db_.endTransaction();
                db_.close();
            }
        }

        return postIds;
    }

    /**
     * Insert a new local post
     */
    static void insertPost(Context context, RssPost post) {
        // Writes one row with the same defaults storeArticles gives new posts.
        // SQLiteDatabase.insert reports a conflict as -1 rather than throwing, and that result is
        // not read; thrown exceptions are logged.
        try {
            SQLiteDatabase db_ = new ArticlesDbHelper(context).getWritableDatabase();
            ContentValues row = new ContentValues();

            row.put("FeedID", post.getFeedId());
            row.put("GUID", post.getGuid());
            row.put("CommentsCount", post.getCommentsCount());
            row.put("IsFavorite", 0);
            row.put("IsOffline", 0);
            row.put("IsRead", 0);
            row.put("PubDate", post.getPubDate());
            row.put("Title", post.getTitle());
            row.put("Description", post.getDescription());
            row.put("Link", post.getLink());
            row.put("ImgOptimized", post.getImageFlags());
            row.put("ImageURL", post.getImageUrl());
            row.put("Content", "");
            row.put("CommentsURL", post.getCommentsUrl());
            row.put("LastModified", post.getUpdated());
            db_.insert("Posts", null, row);
            db_.close();
        } catch (Exception ex) {
            Timber.e("insert post fail: %s", ex.toString());
        }
    }

    /**
     * Launch MainActivity with provided post and notify event
     * @param appCtx        The application context
     * @param msgTitle      Title for notification
     * @param msgText       Text to display inside the notification
     * @param post          The related post
     * @param msgIconFile   Feed icon URL; empty for the default icon
     */
    private static void buildNotification(final Context appCtx, final RssPost post, final String msgTitle, final String msgText, String msgIconFile) {
        // The notification opens MainActivity with the post as an extra; CLEAR_TOP with SINGLE_TOP
        // reuses a MainActivity already at the top of the task instead of stacking a new one.
        Intent appIntent = new Intent(appCtx, MainActivity.class);
        appIntent.putExtra("RSSPost", post);
        appIntent.putExtra("FromNotification", true);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The post GUID is both the request code and, below, the notification id, so notifications
        // for different GUIDs coexist while a repeat for the same GUID replaces the earlier one
        // and FLAG_UPDATE_CURRENT refreshes its extras. FLAG_IMMUTABLE is required when targeting
        // recent Android releases.
        PendingIntent pIntent = PendingIntent.getActivity(appCtx, post.getGuid(), appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Timber.w("localNotification has been sent");
        // The channel id comes from resources and must match a notification channel registered by
        // the app.
        String channelId = appCtx.getString(R.string.NotificationChannelID_Articles);
        NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(appCtx,channelId)
            .setSmallIcon(R.drawable.logo_200_square_small)
            .setContentTitle(msgTitle)
            .setContentText(msgText)
            .setColor(androidx.core.content.ContextCompat.getColor(appCtx, R.color.brown_bright))
            .setContentIntent(pIntent)
            .setAutoCancel(true);

        // An empty icon argument uses the bundled logo and no big-picture style; any other value
        // triggers the Glide loads for the feed icon and the post image.
        if (msgIconFile.isEmpty()) {
            mNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(appCtx.getResources(),R.drawable.logo_200_square_small));
        } else {
            try {
                Bitmap appIcon;
                // Feed id 1 uses the bundled logo; every other feed loads the local icon path
                // FeedManager gives for it.
                if(post.getFeedId() == 1) {
                    appIcon = Glide.with(appCtx).asBitmap()
                            .load(R.drawable.logo_200_square_small)
                            .submit()
                            .get();
                } else {
                    appIcon = Glide.with(appCtx).asBitmap()
                            .load(FeedManager.getFeedIconPath(appCtx, post.getFeedId()))
                            .submit()
                            .get();
                }
                // If the local icon load gave null, the feed's stored icon URL is tried instead.
                if(appIcon == null) {
                    Feed feed = FeedManager.getFeed(appCtx, post.getFeedId());
                    if(feed != null) {
                        appIcon = Glide.with(appCtx).asBitmap().load(feed.iconUrl).submit().get();
                        Timber.e("Icon was not available locally for notification. Retrieved from url");
                    }
                }
                // The large icon is bounded to 100 by 100 with aspect preserved, while the
                // unscaled icon becomes the big picture unless the post has an image URL.
                Bitmap scaledIcon = scaleBitmap(appIcon, 100, 100);
                Bitmap bmpLarge = appIcon;
                // The icon argument is reused to hold the post's image URL, which decides the big
                // picture.
                msgIconFile = post.getImageUrl();
                if(!msgIconFile.isEmpty()) {
                    bmpLarge = Glide.with(appCtx).asBitmap().load(msgIconFile).submit().get();
                }
                NotificationCompat.Style bs = new NotificationCompat.BigPictureStyle()
                        .bigPicture(bmpLarge)
                        .bigLargeIcon(null);
                mNotificationBuilder.setLargeIcon(scaledIcon)
                        .setStyle(bs);
            } catch (ExecutionException e) {
                Timber.e("notification failed to send. execution exception: %s", e.toString());
            } catch (InterruptedException e) {
                Timber.e("notification failed to send. execution interrupted: %s", e.toString());
            }
        }
        int mNotificationId = post.getGuid();
        NotificationManager mNotifyMgr = (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null; then nothing is posted and the failure is only logged.
        if(mNotifyMgr != null) {
            mNotifyMgr.notify(mNotificationId, mNotificationBuilder.build());
            Timber.w("localNotification: did notify event");
        } else {
            Timber.e("NotifyManager is null. did not notify event");
        }
    }

    /**
     * Fetch the full remote article content
     * @param appCtx    Application context
     * @param post     Post model to attach content to
     * @return Full remote article
     */
    static RssPost fetchContent(final Context appCtx,final RssPost post) {
        // The feed's display mode picks the source: 2 uses the forum page, and any other value, or
        // a missing feed treated as 1, uses the WordPress REST API.
        Feed feed = FeedManager.getFeed(appCtx, post.getFeedId());
        int displayMode = feed != null ? feed.displayMode : 1;
        if (displayMode == 2) {
            return fetchFromForum(appCtx, post);
        }
        return fetchFromWpRest(appCtx, post);
    }

    static RssPost fetchFromForum(final Context appCtx, RssPost post) {

        // The page address is built from the feed id and GUID joined by a hyphen; an empty reply
        // leaves the post's content unchanged.
        String srcContent = HttpFetcher.fetchUrl("https://forum.example/app/articles/" + post.getFeedId() + "-" + post.getGuid() + ".html");
        if(!srcContent.isEmpty()) {
            // normalizeHtml rewrites links to https and strips pre and script tags before the
            // content is set.
            post.setContent(normalizeHtml(srcContent));
        }
        return post;
    }

    static RssPost fetchFromWpRest(final Context appCtx, RssPost post) {
        Feed feed = FeedManager.getFeed(appCtx, post.getFeedId());
        // A feed that is not stored has no content URL, so the content stays as it was.
        if (feed == null) return post;
        // The post's GUID is used as the WordPress post id under the feed's content URL, which
        // must end with a slash for the path to join correctly.
        String response = HttpFetcher.fetchUrl(feed.contentUrl + "wp-json/wp/v2/posts/" + post.getGuid());
        com.google.gson.Gson gs = new com.google.gson.Gson();
        // Gson returns null for a null or empty string, which leaves the content as it was;
        // malformed JSON throws JsonSyntaxException to the caller.
        RSSPostWPRest rsPost = gs.fromJson(response, RSSPostWPRest.class);
        if (rsPost != null) {
            // Only content.rendered is taken from the REST reply.
            post.setContent(normalizeHtml(rsPost.content.rendered));
        }
        return post;
    }

    /**
     * Retrieve the RSSPost model via its ID from the db
     * @param article   The post identifier
     * @return RssPost
     */
    static RssPost getPostById(final Context appCtx, PostKey article) {
        // A null key or no matching row yields an empty RssPost rather than null.
        RssPost res = new RssPost();
        if(article != null) {
            ArticlesDbHelper sqlHelper = new ArticlesDbHelper(appCtx);
            SQLiteDatabase db_ = sqlHelper.getReadableDatabase();
            String query = AppUtils.POST_SELECT_WITH_CONTENT;
            // major fills the FeedID condition and minor the GUID condition; false selects the
            // full cursor layout with content.
            Cursor cursor = db_.rawQuery(String.format(Locale.US, query + " WHERE FeedID = %d AND GUID = %d", article.major, article.minor), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    res = new RssPost(cursor, false);
                }
                cursor.close();
            }
            db_.close();
            sqlHelper.close();
        }
        return res;
    }

    /**
     * Get RssPost by link URL
     * @param context   Application context
     * @param link  link to match on
     * @param isMinimal determines whether to get minimal representation
     * @return RssPost
     */
    static RssPost getPostByLink(Context context, String link, Boolean isMinimal) {
        // The query string is stripped before matching; if parsing fails, the original link text
        // is used unchanged.
        try {
            Timber.d("removing parameters for %s", link);
            link = AppUtils.stripUriQuery(link).toString();
            Timber.w("attempting match on %s", link);
        } catch (Exception ex) {
            Timber.e("invalid uri passed for %s", link);
        }
        RssPost res = new RssPost();
        ArticlesDbHelper sqlHelper = new ArticlesDbHelper(context);
        SQLiteDatabase db_ = sqlHelper.getReadableDatabase();
        String query = isMinimal ? AppUtils.POST_SELECT_NO_CONTENT : AppUtils.POST_SELECT_WITH_CONTENT;

        String[] args = {link};
        // The link is bound as a parameter, so quotes in URLs need no escaping; SQLite column
        // names are case-insensitive, so LINK matches the Link column. Only the first matching row
        // is read.
        Cursor cursor = db_.rawQuery(query.concat(" WHERE LINK = ?"), args);
        if (cursor != null) {
            if(cursor.moveToFirst()) {
                // isMinimal chooses both the query and the cursor layout, so the two always agree.
                res = new RssPost(cursor, isMinimal);
                Timber.w("found matching article: %s", res.getIdentifier());
            }
            cursor.close();
        }
        db_.close();
        sqlHelper.close();
        return res;
    }

    /**
     * Mark all previous articles by pub date as read
     * @param appCtx    Application context
     * @param lastRead  Latest pub date to base markings off
     */
    static void markReadBefore(final Context appCtx, String lastRead) {
        // The feed filter ids and the posts_filter preference narrow which rows are marked:
        // favorites and offline add their flag condition, while any other value, including the
        // default all, adds none.
        int[] actFeeds = FeedSelector.getFilterIds(appCtx);

        String strWhere = "";
        String listType = AppUtils.getPreferenceString("posts_filter", "all");
        switch (listType) {
            case "favorites":
                strWhere = " AND IsFavorite = 1";
                break;
            case "offline":
                strWhere = " AND IsOffline = 1";
                break;
        }
        // An empty filter array adds no feed condition, so posts of every feed are included.
        if (actFeeds.length > 0)
            strWhere += String.format(" AND FeedID IN (%s)", AppUtils.joinInts(actFeeds));

        // PubDate is compared with the bound lastRead using <=, so posts published at exactly that
        // value are marked too; binding keeps the date text out of the SQL string.
        strWhere = strWhere + " AND PubDate <= ?";
        // Only unread rows are touched, so posts already read keep their earlier LastRead.
        String strSQL = "UPDATE Posts SET IsRead = 1, LastRead = datetime('now', 'localtime') WHERE IsRead = 0" + strWhere;
        ArticlesDbHelper sqlHelper = new ArticlesDbHelper(appCtx);
        SQLiteDatabase db_ = sqlHelper.getWritableDatabase();
        db_.execSQL(strSQL, new Object[]{lastRead});
        db_.close();
        sqlHelper.close();
    }

    /**
     * Mark all provided feeds as unread
     * @param appCtx    Application context
     * @param feedIds   Array of feed ids
     */
    static void markAllUnread(final Context appCtx, int[] feedIds) {
        // Read state and LastRead are cleared for every post of the given feeds in a single
        // statement.
        String feedIds_ = AppUtils.joinInts(feedIds);
        Timber.d("All posts marked unread for %s", feedIds_);
        AppUtils.executeSql(appCtx, String.format("UPDATE Posts SET IsRead = 0, LastRead = '' WHERE FeedID IN (%s)",feedIds_));
    }

    /**
     * Notifies activity of new posts via UI
     * @param appCtx    Application context
     * @param newPosts  Map of new posts
     */
    static void notifyNewPosts(final Context appCtx, Map<Integer, RssPost> newPosts) {
        // When called from storeArticles, newPosts is one feed's GUID-to-post row.
        int numNewPosts = newPosts.size();

        if (numNewPosts < 1) {
            Timber.d("Blog Notify: No new posts found");
        } else {
            // The broadcast stays inside the app through LocalBroadcastManager; receivers of this
            // action get the count and the posts as an RssPost array extra.
            final Intent msgInt = new Intent("MMMNewPostsIntent");
            msgInt.putExtra("newPostCount", numNewPosts);
            RssPost[] npa = new RssPost[newPosts.size()];
            int i = 0;
            for(RssPost p : newPosts.values()) {
                npa[i] = p;
                i++;
            }
            msgInt.putExtra("newPosts", npa );
            LocalBroadcastManager.getInstance(appCtx).sendBroadcast(msgInt);// Broadcast our new-post event so interested activities can react.
            Timber.w("newPostNotification Found %d new post(s)",numNewPosts);

            String msgTitle = "New Posts";
            String msgText = "";
            String msgIconPath = "";
            // One post gets the singular title, several get a count text; the feed lookup below
            // overrides both when the feed is known, so 3 posts from a feed titled Tech give "3
            // new posts from Tech".
            if (numNewPosts > 1) {
                msgText = numNewPosts + " new posts!";
            } else {
                msgTitle = "New Post";
            }
            SparseArray<Feed> feeds = FeedManager.getAllFeeds(appCtx);
            // The first value in map iteration order stands for the whole batch; the map is
            // non-empty on this branch, so next() cannot throw.
            RssPost mPost = newPosts.values().iterator().next();
            if(mPost != null) {
                Feed feed = feeds.get(mPost.getFeedId());
                if (feed != null) {
                    // A known feed supplies its icon URL, which makes buildNotification load the
                    // icon and the post image; an unknown feed leaves the path empty and the
                    // default logo is used.
                    msgIconPath = feed.iconUrl;
                    if (numNewPosts == 1) {
                        msgTitle = feed.title + " new article!";
                        msgText = mPost.getTitle();
                    } else {
                        msgText = numNewPosts + " new posts from " + feed.title;
                    }
                }
            }

            // The post passed on sets the notification id and the intent extras, so a later batch
            // led by the same GUID replaces this notification.
            sendLocalNotification(appCtx, msgTitle, msgText, mPost, msgIconPath);
        }
    }

    /**
     * Check if max offline post count has been reached
     * @param appCtx    The application context
     * @return Whether the offline limit has been reached
     */
    private static boolean isOfflineLimitReached(Context appCtx) {
        // Starts from true, so if the count cannot be read the limit counts as reached and
        // offlining is refused.
        ArticlesDbHelper sqlHelper = new ArticlesDbHelper(appCtx);
        SQLiteDatabase db_ = sqlHelper.getWritableDatabase();
        com.google.firebase.remoteconfig.FirebaseRemoteConfig f_instance = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        boolean retVal = true;

        // Retrieve visible feeds
        int[] actFeeds = FeedManager.getVisibleFeedIds(appCtx);
        String strWhere = "";
        // Only offline posts of visible feeds count toward the limit; with no visible feeds every
        // offline post counts.
        if (actFeeds.length > 0)
            strWhere = String.format(" AND FeedID IN (%s)", AppUtils.joinInts(actFeeds));

        // default limit defined in remote config, supporters use their own setting
        long maxOffline = f_instance.getLong("max_offline_articles");
        if (AppConfig.isSupporter()) {
            // From user settings
            String offlineMaxLimit = AppUtils.getPreferenceString("PREF_MAXIMUM_OFFLINE_ARTICLES", "20");
            maxOffline = Long.parseLong(offlineMaxLimit);
        }
        Timber.w("MaxOfflinePosts reached %d", maxOffline);
        // COUNT returns one row; the limit is reached when the count is at or above the maximum,
        // so 20 offline posts against a limit of 20 gives true.
        String sSQL = "SELECT COUNT(GUID) FROM Posts WHERE IsOffline=1" + strWhere;
        Cursor cursor = db_.rawQuery(sSQL, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if(cursor.getString(0) != null)
                    retVal = Integer.parseInt(cursor.getString(0)) >= maxOffline;
            }
            cursor.close();
        }
        db_.close();
        sqlHelper.close();
        return retVal;
    }

    /**
     * Remove the post from favorites
     * @param appCtx        The application context
     * @param mFirebaseAnalytics    FirebaseAnalytics instance
     * @param articleCtx    The article from which the flag is changed
     */
    static void setPostNotFavorite(final Context appCtx, final FirebaseAnalytics mFirebaseAnalytics, final RssPost articleCtx) {
        // The local flag is cleared, the event logged, then the remote favorite removed.
        AppUtils.executeSql(appCtx,
                String.format(Locale.US,"UPDATE Posts SET IsFavorite = 0 WHERE FeedID = %d AND GUID = %d",
                        articleCtx.getFeedId(),
                        articleCtx.getGuid()));

        // Pass Post metadata to Firebase
        Bundle bundle = new Bundle();
        bundle.putInt("feed_id", articleCtx.getFeedId());
        bundle.putInt("post_id", articleCtx.getGuid());
        bundle.putString("post_title", String.valueOf(articleCtx.getTitle()));
        mFirebaseAnalytics.logEvent("set_post_not_favorite", bundle);
        RemoteDbRequests.removeFavorite(appCtx, articleCtx.getIdentifier());
    }

    /**
     * Remove an offline article
     * @param appCtx        The application context
     * @param mFirebaseAnalytics    FirebaseAnalytics instance
     * @param articleCtx    The article which to remove offline
     */
    static void setPostNotOffline(final Context appCtx, final FirebaseAnalytics mFirebaseAnalytics, final RssPost articleCtx) {
        // The event is logged first; file and row cleanup is left to removeOfflineArticle.
        Bundle bundle = new Bundle();
        bundle.putInt("feed_id", articleCtx.getFeedId());
        bundle.putInt("post_id", articleCtx.getGuid());
        bundle.putString("post_title", String.valueOf(articleCtx.getTitle()));
        mFirebaseAnalytics.logEvent("set_post_not_offline", bundle);
        removeOfflineArticle(appCtx, articleCtx.getIdentifier());
    }

    static void removeOfflineArticle(final Context appCtx, PostKey articleId) {
        // The folder name comes from formatLabel, the same name OfflinePostTask uses as the post
        // folder, so all of the post's saved images are removed.
        File internalFilesDir = appCtx.getFilesDir();
        File dataDir = new File(internalFilesDir + "/Pictures/" + articleId.formatLabel() + "/");
        deleteRecursively(dataDir);
        // Content is cleared along with the flag, dropping the rewritten HTML that pointed at the
        // deleted files.
        AppUtils.executeSql(appCtx,
                String.format(Locale.US,"UPDATE Posts SET IsOffline = 0, Content = NULL WHERE FeedID = %d AND GUID = %d",
                        articleId.major,
                        articleId.minor));
    }

    /**
     * Offline the post selected by long-click
     * @param appCtx        The application context
     * @param mFirebaseAnalytics    FirebaseAnalytics instance
     * @param articleCtx    Selected article model
     */
    boolean makeOffline(final Context appCtx, final FirebaseAnalytics mFirebaseAnalytics, final RssPost articleCtx) {
        // Checks run in order: offline limit, at least 250 KB of free internal storage, then
        // network. The first failing check shows a toast and returns false.
        int mToastDuration = Toast.LENGTH_SHORT;
        if(PostManager.isOfflineLimitReached(appCtx)) {
            // Check if user is supporter
            if (AppConfig.isSupporter()) {
                Toast.makeText(appCtx, "Increase max offline in Settings", mToastDuration).show();
                return false;
            } else {
                AppUtils.showSupporterDialog(appCtx);
            }

            Toast.makeText(appCtx, appCtx.getString(R.string.exceeded_max_offline_posts), mToastDuration).show();
            return false;
        }

        long sRem = AppUtils.getFreeInternalSpaceKb(appCtx);
        if (sRem < 250) {
            Toast.makeText(appCtx, "Not enough storage (< 250 KB)", mToastDuration).show();
            return false;
        }

        Boolean hasNetworkConnection = AppUtils.isNetworkConnected(appCtx);
        if (hasNetworkConnection) {
            Bundle bundle = new Bundle();
            bundle.putInt("feed_id", articleCtx.getFeedId());
            bundle.putInt("post_id", articleCtx.getGuid());
            bundle.putString("post_title", String.valueOf(articleCtx.getTitle()));
            mFirebaseAnalytics.logEvent("set_post_offline", bundle);
            // true only means the background task was started; its outcome is not reported back
            // here.
            new OfflinePostTask(appCtx).execute(articleCtx.getIdentifier());
        } else {
            Toast.makeText(appCtx, appCtx.getString(R.string.function_requires_network_connection), mToastDuration).show();
            return false;
        }
        return true;
    }

    /**
     * Save bitmap as webp image file
     */
    static String  saveWebpBitmap(final Context appCtx, final String postId, final String filename, final Bitmap bitmap) {
        // WEBP at quality 70 is the format and quality used for every image OfflinePostTask saves.
        return saveBitmapToStorage(appCtx, postId, filename, bitmap, 70, Bitmap.CompressFormat.WEBP);
    }

    /**
     * Fetch latest remote articles from SQL database
     * @param appCtx    Application context
     */
    static void fetchRemoteArticles(final Context appCtx, final int[] feedIds, boolean disableNot, boolean disableAlert) {
        // disableNot is passed through to the request; on success the reply is stored limited to
        // feedIds, so only those feeds' local rows are compared.
        RemoteDbRequests.sendFeedAlertsDefault(appCtx, feedIds, disableNot, new RemoteCallback() {
            @Override
            public void onError(String response) {
                Timber.e("Invalid response from RemoteDB.getArticles: %s", response);
            }

            @Override
            public void onSuccess(String response) {
                storeArticles(appCtx, response, feedIds, disableAlert);
            }
        });
    }

    /**
     * Retrieve posts of user's feeds and update local database
     * @param appCtx        The application context
     * @param disableAlert  Passed on to the article store, where it enables alerts for new articles
     */
    static void refreshPosts(final Context appCtx, final boolean disableAlert) {
        // Passing no listener means the new-post count is discarded.
        fetchNewPosts(appCtx, disableAlert, null);
    }

    /**
     * Fix various non https links
     * @param html  Raw html
     * @return Normalized html
     */
    static String normalizeHtml(String html) {
        return html.replace("http://","https://")
                .replace("=\"//", "=\"https://")
                .replace(", //", ", https://")
                .replace("<pre>","")
                .replace("</pre>","")
                .replaceAll("<script.*?(<\\/script>|\\/>)","");
    }

    /**
     * Get the full RssPost (with content) by link URL
     */
    static RssPost getFullPostByLink(Context context, String link) {
        // Boolean.FALSE asks for the full layout including Content.
        return getPostByLink(context, link, Boolean.FALSE);
    }

    /**
     * Store the given post for offline reading in the background
     */
    void startOfflineTask(Context appCtx, PostKey postId) {
        // The task holds the context weakly; its result is not reported to the caller.
        new OfflinePostTask(appCtx).execute(postId);
    }

    /**
     * Background job for one post: it makes sure content is present, saves the images locally, and
     * stores the rewritten HTML with IsOffline = 1.
     */
    private static class OfflinePostTask extends AsyncTask<PostKey, Void, Boolean> {

        /**
         * Weak reference so a pending task does not keep the context alive; if it has been
         * collected, the task returns false.
         */
        private WeakReference<Context> contextRef;

        @Override
        protected Boolean doInBackground(PostKey... ids) {
            try {
                // Only the first key passed to execute is processed.
                PostKey appPostId = ids[0];
                Context appCtx = contextRef.get();
                if(appCtx == null)
                    return false;

                /*
                 * Free storage before offlining
                 */
                long sRemBefore = AppUtils.getFreeInternalSpaceKb(appCtx);
                // getPostById returns an empty RssPost if the row no longer exists.
                RssPost post = getPostById(appCtx, appPostId);
                boolean setFeatured = false;

                Feed feed = FeedManager.getFeed(appCtx, appPostId.major);
                // Content shorter than 10 characters counts as missing and is fetched remotely; if
                // it is still under 10 after the fetch, nothing is stored.
                if(post.getContent().length() < 10) {
                    post = fetchContent(appCtx, post);
                }
                String articleBody = post.getContent();

                if(articleBody.length() >= 10) {
                    String filesPath = appCtx.getFilesDir().getAbsolutePath();
                    StringBuffer buffer = new StringBuffer();

                    // formatLabel names the per-post image folder, the same folder
                    // removeOfflineArticle deletes.
                    String filename = appPostId.formatLabel();
                    if (feed != null) {
                        // A featured image is prepended only for feeds whose sortOrder is 1 and
                        // posts where hasImageStyle is true.
                        setFeatured = feed.sortOrder == 1 && post.hasImageStyle();
                    } else {
                        Timber.e("feed is null for %d", appPostId.major);
                    }

                    /*
                     * Download the featured image and put it in front of the content
                     */
                    if (setFeatured) {
                        downloadImage(appCtx, post.getImageUrl(), filename, "featured.webp");
                        // The featured tag goes into the buffer before any match is appended, so
                        // it ends up at the front; %% yields the literal percent in width:100%.
                        buffer.append(String.format(Locale.US, "<img src=\"file://%s/Pictures/%s/featured.webp\" style=\"width:100%%;padding-top:6px\" />", filesPath, filename));
                    }

                    Pattern pattern = Pattern.compile("<img.*? src=\".*?(\\/\\/.+?([^/]+?\\.)(gif|jpg|jpeg|png|webp).*?)\".*?>", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(articleBody);
                    while (matcher.find()) {
                        Timber.d("imgDownload %s", matcher.toString());
                        String dismantledName = matcher.group(2) + "webp";
                        String newSrc = "<img src=\"file://" + filesPath + "/Pictures/" + filename + "/" + dismantledName + "\">";
                        Timber.d("swap src: file://%s/%s/%s", filesPath, filename, dismantledName);
                        // quoteReplacement keeps dollar signs or backslashes in the path from
                        // being read as group references.
                        matcher.appendReplacement(buffer, Matcher.quoteReplacement(newSrc));
                        // Group 1 starts at //, so https: is prefixed to rebuild an absolute URL;
                        // sources given as http are fetched over https as well.
                        downloadImage(appCtx, "https:" + matcher.group(1), filename, dismantledName);
                    }
                    // appendTail adds the text after the last match, completing the rewritten
                    // body.
                    matcher.appendTail(buffer);
                    ArticlesDbHelper mDatabaseHelper = new ArticlesDbHelper(appCtx);
                    SQLiteDatabase db_ = mDatabaseHelper.getWritableDatabase();
                    ContentValues cv = new ContentValues();
                    cv.put("IsOffline", 1);
                    cv.put("Content", buffer.toString());
                    // The rewritten HTML and IsOffline = 1 are written in one update for this
                    // post's feed id and GUID.
                    db_.update("Posts", cv, String.format(Locale.US, "FeedID = %d AND GUID = %d", appPostId.major, appPostId.minor), null);
                    db_.close();
                    mDatabaseHelper.close();
                } else {
                    Timber.e("Missing content: Can't offline BlogPost with ID %s", appPostId);
                }
                // The drop in free space gives a rough size in KB of the files saved, used only
                // for logging.
                long sRemAfter = AppUtils.getFreeInternalSpaceKb(appCtx);
                Timber.d("Size of storage used: %d", sRemBefore - sRemAfter);
            } catch (Exception e) {
                Timber.e(e, "Offline post error: Error occurred while offlining");
                return false;
            }
            return true;
        }

        private OfflinePostTask(Context appCtx) {
            this.contextRef = new WeakReference<>(appCtx);
        }

        /**
         * The result is not used after the task completes.
         */
        @Override
        protected void onPostExecute(Boolean isOfflined) {
        }
    }
}
