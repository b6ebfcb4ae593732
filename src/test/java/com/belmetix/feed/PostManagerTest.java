/*
 * Tests PostManager's storage side against the Posts table and the server: refresh, search, read
 * and favourite state, and bulk marking. refreshed starts the host and waits until feed 1 holds
 * its six served articles, the baseline that the row counts below rely on.
 */
package com.belmetix.feed;

import static org.junit.Assert.assertEquals;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PostManagerTest {

    private static final String FEED_1 = "SELECT COUNT(*) FROM Posts WHERE FeedID = 1";

    private MMMApplication refreshed() throws Exception {
        MMMApplication app = Host.start();
        PostManager.refreshPosts(app, false);
        Host.waitFor(() -> Host.queryInt(FEED_1) == 6);
        return app;
    }

    @Test
    public void refreshStoresNewArticlesFlagsChangedOnesAndDropsRemovedOnes() throws Exception {
        MMMApplication app = refreshed();
        assertEquals("Cooking at Home on a Budget", PostManager.getPostById(app, new PostKey(1, 105)).getTitle());
        // An old LastModified on 101 makes the next refresh treat the served copy as newer and set
        // HasUpdate, while the untouched 102 stays at 0. Row 999 exists only locally; with 7
        // stored and 6 served, 6 of 7 is about 86 percent, so removal goes ahead and 999 is
        // dropped.
        AppUtils.executeSql(app, "UPDATE Posts SET LastModified = '2019-01-01 00:00:00' WHERE GUID = 101");
        AppUtils.executeSql(app, "INSERT INTO Posts (FeedID, GUID, Title, PubDate) VALUES (1, 999, 'Gone', '2020-01-01 00:00:00')");
        PostManager.refreshPosts(app, false);
        Host.waitFor(() -> Host.queryInt("SELECT HasUpdate FROM Posts WHERE GUID = 101") == 1);
        assertEquals(0, Host.queryInt("SELECT COUNT(*) FROM Posts WHERE GUID = 999"));
        assertEquals(0, Host.queryInt("SELECT HasUpdate FROM Posts WHERE GUID = 102"));
    }

    @Test
    public void removalIsAbortedWhenTheServerListsUnderEightyPercentOfTheStoredArticles() throws Exception {
        MMMApplication app = refreshed();
        // Ten local-only rows raise feed 1 to 16 stored articles while the server lists 6. Since 6
        // of 16 is 37.5 percent, under eighty, nothing is removed and the count stays 16; the
        // HasUpdate wait shows that the refresh did run.
        for (int guid = 990; guid < 1000; guid++) {
            AppUtils.executeSql(app, "INSERT INTO Posts (FeedID, GUID, Title, PubDate) VALUES (1, " + guid + ", 'Local', '2020-01-01 00:00:00')");
        }
        AppUtils.executeSql(app, "UPDATE Posts SET LastModified = '2019-01-01 00:00:00' WHERE GUID = 101");
        PostManager.refreshPosts(app, false);
        Host.waitFor(() -> Host.queryInt("SELECT HasUpdate FROM Posts WHERE GUID = 101") == 1);
        assertEquals(16, Host.queryInt(FEED_1));
    }

    @Test
    public void searchReturnsTheServedMatches() throws Exception {
        MMMApplication app = Host.start();
        List<PostKey> found = new ArrayList<>();
        PostManager.searchArticles(app, "index funds", new ArticleCallback() {
            @Override
            public void onLoaded(PostKey[] postKeys) {
                found.addAll(Arrays.asList(postKeys));
            }

            @Override
            public void onError(String value) {
            }
        });
        Host.waitFor(() -> !found.isEmpty());
        // The match from feed 3 can be read back through getPostById once the callback has
        // delivered it.
        assertEquals(Arrays.asList(new PostKey(3, 301)), found);
        assertEquals("Why Index Funds Win", PostManager.getPostById(app, new PostKey(3, 301)).getTitle());
    }

    @Test
    public void readAndFavouriteStateIsStoredAndReported() throws Exception {
        MMMApplication app = refreshed();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        String me = AppConfig.getForumOrAnonId();
        RssPost post = PostManager.getPostById(app, new PostKey(1, 103));
        PostManager.setPostRead(app, analytics, post, true);
        PostManager.setPostFavorite(app, analytics, post);
        assertEquals(1, Host.queryInt("SELECT IsRead * IsFavorite FROM Posts WHERE GUID = 103"));
        // The server keeps per-user lists of feed ID and GUID pairs, so the one article of feed 1
        // shows as [[1,[103]]] in both lists, and clearing both states empties them to [].
        Host.waitFor(() -> "[[1,[103]]]".equals(lists(me, "read")) && "[[1,[103]]]".equals(lists(me, "favorites")));

        PostManager.setPostUnread(app, analytics, post);
        PostManager.setPostNotFavorite(app, analytics, post);
        assertEquals(0, Host.queryInt("SELECT IsRead + IsFavorite FROM Posts WHERE GUID = 103"));
        Host.waitFor(() -> "[]".equals(lists(me, "read")) && "[]".equals(lists(me, "favorites")));
    }

    @Test
    public void markReadBeforeMarksOnlyArticlesUpToThatDayAndMarkAllUnreadClearsThem() throws Exception {
        MMMApplication app = refreshed();
        // The bound is compared as text, so it covers all of 15 March up to 23:59, and three of
        // the six articles fall inside it. markAllUnread takes the IDs of the feeds to clear, here
        // only feed 1.
        PostManager.markReadBefore(app, "2020-03-15 23:59");
        assertEquals(3, Host.queryInt("SELECT COUNT(*) FROM Posts WHERE IsRead = 1 AND PubDate <= '2020-03-15 23:59'"));
        assertEquals(0, Host.queryInt("SELECT COUNT(*) FROM Posts WHERE IsRead = 1 AND PubDate > '2020-03-15 23:59'"));
        PostManager.markAllUnread(app, new int[]{1});
        assertEquals(0, Host.queryInt("SELECT COUNT(*) FROM Posts WHERE IsRead = 1"));
    }

    private static String lists(String id, String which) throws Exception {
        return StandInServer.apiRecord(id).getJSONArray(which).toString();
    }
}
