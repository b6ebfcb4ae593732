/*
 * Turns the user's filter and sort preferences into SQL and reads posts or post keys from the
 * article database. The clause builders serve loadPosts, findAdjacentPost and fillCache. fillCache
 * writes an ordered list of keys into the PostsCache table, which getCachedKeys and getCachedPosts
 * read back in SortedBy order; saveCache appends to that table and clearCache empties it. The
 * preferences "posts_filter", "FEED_FILTER" and "sort_newest_first" are read anew on each call,
 * and each public method opens its own helper and closes the database before returning.
 */
package com.belmetix.feed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.Locale;

import logging.Logger;

class FeedSelector {

    static int[] getFilterIds(Context context) {
        return getFilterIdsFor(context, AppUtils.getPreferenceString("posts_filter", "all"));
    }

    /**
     * A nonzero FEED_FILTER preference wins and limits results to that one feed. Otherwise "all"
     * and "unread" use the pinned feeds, and any other filter gives an empty array, which the
     * clause builders treat as no feed restriction. Example: FEED_FILTER 3 gives {3}; FEED_FILTER
     * 0 with "favorites" gives {}.
     */
    static int[] getFilterIdsFor(Context context, String preferenceValue) {
        int filterID = AppUtils.getPreferenceInt("FEED_FILTER", 0);
        int[] filterIDs = new int[0];
        if (filterID != 0) {
            filterIDs = new int[]{filterID};
        } else if (preferenceValue.equals("all") || preferenceValue.equals("unread")) {
            filterIDs = FeedManager.getPinnedFeedIds(context);
        }
        return filterIDs;
    }

    static RssPost[] loadPosts(Context context, String filter, int[] filterIDs) {
        ArrayList<RssPost> posts = new ArrayList<>();

        // An empty filter falls back to the "posts_filter" preference, while a non-empty one is
        // applied directly. filterIDs always come from the caller, and results are capped at 5000
        // rows.
        String whereClause = !filter.isEmpty() ? buildWhereClause(filter, filterIDs, null) : buildPrefsWhereClause(filterIDs, null);
        String orderByClause = sortClause(context, filter);

        SQLiteAssetHelper helper = new ArticlesDbHelper(context);
        String sSelect = AppUtils.POST_SELECT_NO_CONTENT;
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = db.rawQuery(sSelect + whereClause + orderByClause + " LIMIT " + String.valueOf(5000), null);

        if (cursor != null) {
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    RssPost post = new RssPost(cursor, true);
                    posts.add(post);
                }
            }
            cursor.close();
        }

        db.close();
        helper.close();

        Logger.info("Filter applied: Loaded %d posts", posts.size());
        return posts.toArray(new RssPost[posts.size()]);
    }

    static PostKey findAdjacentPost(Context context, PostKey anchor, int[] filterIDs) {
        SQLiteAssetHelper helper = new ArticlesDbHelper(context);
        // A non-empty preference clause starts with " WHERE", so it is rewritten to extend the
        // PubDate conditions below. For example, " WHERE IsRead = 0 AND FeedID IN (1,2)" becomes "
        // AND IsRead = 0 AND FeedID IN (1,2)". An empty clause stays empty.
        String sAndWhereClause = buildPrefsWhereClause(filterIDs, null).replace("WHERE", "AND");
        // (0, 0) comes back when the anchor has no neighbour under the current filter, or when the
        // anchor row does not exist and its PubDate subquery yields NULL.
        PostKey result = new PostKey(0, 0);

// Finds the nearest post by PubDate on either side of the anchor, then returns the newer of the two
        String sSelect = "SELECT FeedID, GUID FROM " +
                "(SELECT * FROM (SELECT FeedID, GUID, PubDate FROM Posts WHERE PubDate > " +
                "(SELECT PubDate FROM Posts WHERE FeedID = " + anchor.major + " AND GUID = " + anchor.minor + ")" + sAndWhereClause + " ORDER BY PubDate ASC LIMIT 1) " +
                "UNION " +
                "SELECT * FROM (SELECT FeedID, GUID, PubDate FROM Posts WHERE PubDate < " +
                "(SELECT PubDate FROM Posts WHERE FeedID = " + anchor.major + " AND GUID = " + anchor.minor + ")" + sAndWhereClause + " ORDER BY PubDate DESC LIMIT 1) " +
                "ORDER BY PubDate DESC LIMIT 1)";

        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = db.rawQuery(sSelect, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = new PostKey(cursor.getInt(0), cursor.getInt(1));
            }
            cursor.close();
        }

        db.close();
        helper.close();

        return result;
    }

    /**
     * Only "recentlyread" sorts by LastRead; any other value, including the empty string that
     * fillCache passes, sorts by PubDate. With sort_newest_first at its default of true, "unread"
     * gives " ORDER BY PubDate DESC".
     */
    private static String sortClause(Context context, String filter) {
        String orderBy = "";
        if (filter.equals("recentlyread"))
            orderBy += " ORDER BY LastRead";
        else
            orderBy += " ORDER BY PubDate";

        boolean descending = AppUtils.getPreferenceBoolean("sort_newest_first", true);

        if (descending)
            orderBy += " DESC";

        return orderBy;
    }

    /**
     * An empty PostsCache yields an empty array rather than null.
     */
    private static PostKey[] readCachedKeys(SQLiteDatabase db) {
        PostKey[] result = new PostKey[0];
        Cursor cursor = db.rawQuery("SELECT FeedID, GUID FROM PostsCache ORDER BY SortedBy ASC", null);
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                result = new PostKey[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    result[i] = new PostKey(cursor.getInt(0), cursor.getInt(1));
                    i++;
                }
            }
            cursor.close();
        }
        return result;
    }

    static PostKey[] getCachedKeys(Context context, PostKey curPostKey) {

        SQLiteAssetHelper helper = new ArticlesDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        int[] feedIds = FeedManager.getPinnedFeedIds(context);
        // The current post's feed counts as pinned only when curPostKey is given and its major
        // value appears among the pinned feed ids.
        boolean feedIsPinned = false;
        if (curPostKey != null) {
            for (int id : feedIds) {
                if (id == curPostKey.major) {
                    feedIsPinned = true;
                    break;
                }
            }
        }

        PostKey[] cachedKeys = new PostKey[0];
        // The existing cache is reused when there is no current post or its feed is pinned
        if (feedIsPinned || curPostKey == null) {
            cachedKeys = readCachedKeys(db);
        }

        // The cache is rebuilt when the current post is in an unpinned feed, or when the reused
        // cache is empty. Example: with pinned feeds {1, 2} and a current post in feed 5,
        // PostsCache is cleared and refilled, and the OR term in the where clause keeps that
        // post's key in it.
        if (!(feedIsPinned || curPostKey == null) || cachedKeys.length < 1) {
            db.execSQL("DELETE FROM PostsCache");
            fillCache(context, db, feedIds, curPostKey);
            cachedKeys = readCachedKeys(db);
        }

        db.close();
        helper.close();

        return cachedKeys;
    }

    static RssPost[] getCachedPosts(Context context) {
        ArrayList<RssPost> posts = new ArrayList<>();

        SQLiteAssetHelper helper = new ArticlesDbHelper(context);

        // Posts and PostsCache both have GUID and FeedID columns, so the select list names the
        // Posts ones to stay unambiguous after the join. Posts without a cache row are left out,
        // and rows arrive in cache order.
        String sSelect = AppUtils.POST_SELECT_NO_CONTENT.replace("GUID", "Posts.GUID").replace("FeedID", "Posts.FeedID");
        SQLiteDatabase db = helper.getReadableDatabase();

        sSelect += " INNER JOIN PostsCache ON Posts.GUID = PostsCache.GUID AND PostsCache.FeedID = Posts.FeedID ORDER BY PostsCache.SortedBy";

        Cursor cursor = db.rawQuery(sSelect, null);

        if (cursor != null) {
            if (cursor.getCount() != 0) {
                RssPost post;
                while (cursor.moveToNext()) {
                    post = new RssPost(cursor, true);
                    posts.add(post);
                }
            }
            cursor.close();
        }

        db.close();
        helper.close();

        Logger.d("Filter applied: Loaded %d posts", posts.size());
        return posts.toArray(new RssPost[]{});
    }

    /**
     * Filter values outside the listed cases, such as "all", add no flag condition.
     */
    private static String buildWhereClause(String filter, int[] filterIDs, PostKey excludeThisPost) {
        String filterClause = "";
        switch (filter) {
            case "all":
                break;
            case "recentlyread":
                filterClause += " WHERE IsRead = 1";
                break;
            case "unread":
                filterClause += " WHERE IsRead = 0";
                break;
            case "offline":
                filterClause += " WHERE IsOffline = 1";
                break;
            case "favorites":
                filterClause += " WHERE IsFavorite = 1";
                break;
        }

        if (filterIDs.length > 0 || excludeThisPost != null) {

            if (filterClause.isEmpty())
                filterClause += " WHERE";
            else
                filterClause += " AND";

            // Without feed ids only the flag condition applies, as in a clause with no post.
            filterClause += filterIDs.length > 0 ? String.format(Locale.US, " FeedID IN (%s)", AppUtils.joinInts(filterIDs)) : " 1";

            // The post is OR-ed onto the whole condition, and AND binds tighter. So " WHERE IsRead
            // = 0 AND FeedID IN (1) OR (GUID = 9 AND FeedID = 4)" also matches that post even when
            // it is read or in another feed.
            if (excludeThisPost != null)
                filterClause += String.format(Locale.US, " OR (GUID = %d AND FeedID = %d)", excludeThisPost.minor, excludeThisPost.major);
        }

        return filterClause;

    }

    private static String buildPrefsWhereClause(int[] filterIDs, PostKey excludeThisPost) {
        String filter = AppUtils.getPreferenceString("posts_filter", "all");
        return buildWhereClause(filter, filterIDs, excludeThisPost);
    }

    /**
     * Keys are appended in array order inside one transaction, and existing rows are not cleared
     * first.
     */
    static void saveCache(Context context, PostKey[] postKeys) {
        SQLiteAssetHelper helper = new ArticlesDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        for (PostKey key : postKeys) {
            db.execSQL(String.format(Locale.US, "INSERT INTO PostsCache (SortedBy, FeedID, GUID) VALUES (NULL, %d,%d)", key.major, key.minor));
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        helper.close();
    }

    // Fills PostsCache with the keys of the posts matching the current filter, ordered by PubDate
    private static void fillCache(Context context, SQLiteDatabase db, int[] feedIds, PostKey excludeThisPost) {
        // The feed ids are chosen as in getFilterIdsFor, except that "all" and "unread" use the
        // feedIds passed in.
        String filter = AppUtils.getPreferenceString("posts_filter", "all");
        int filterID = AppUtils.getPreferenceInt("FEED_FILTER", 0);
        int[] filterIDs = new int[0];
        if (filterID != 0) {
            //send 1 feedID to filter to
            filterIDs = new int[]{filterID};
        } else if (filter.equals("all") || filter.equals("unread")) {
            filterIDs = feedIds;
        }

        String sSelect = "INSERT INTO PostsCache (SortedBy, FeedID, GUID) SELECT NULL, FeedID, GUID FROM Posts"
                + buildPrefsWhereClause(filterIDs, excludeThisPost)
                + sortClause(context, "");
        db.execSQL(sSelect);
    }

    static void clearCache(Context context) {
        AppUtils.executeSql(context, "DELETE FROM PostsCache");
    }
}
