/*
 * Drives the app's background paths end to end under Robolectric: the unique sync job run by
 * WorkManager, and a Firebase push message. Each path is checked through the article database and
 * the notifications the app posts. Both tests start from Host.start and mark the first launch as
 * done. They then poll with Host.waitFor, because the work and the network answers finish on other
 * threads and reach the main looper later.
 */
package com.belmetix.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private static WorkInfo syncWork(Context app) throws Exception {
        // Reads the unique work named MMMSyncJob through its future. It gives null until the job
        // has been scheduled, and otherwise the first entry.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("MMMSyncJob").get();
        return work.isEmpty() ? null : work.get(0);
    }

    private static List<Notification> notifications(Context app) {
        // Returns every notification posted so far, as Robolectric's shadow of the notification
        // manager records them.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void thePeriodicSyncRefreshesArticlesAndInboxOnlineAndRetriesOffline() throws Exception {
        MMMApplication app = Host.start();
        AppUtils.setPreferenceBoolean("FIRST_LAUNCH_COMPLETE", true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network so it can be restored once the offline run has been checked.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the job is expected to run at least once and come back to
        // ENQUEUED, which is how a retry looks, while storing no posts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // WorkManager runs the job as soon as it is scheduled, as the host does for a new period.
        AppUtils.scheduleBackgroundSync(app);
        Host.waitFor(() -> syncWork(app) != null && syncWork(app).getRunAttemptCount() > 0 && syncWork(app).getState() == WorkInfo.State.ENQUEUED);
        assertEquals(0, Host.queryInt("SELECT COUNT(*) FROM Posts"));

        // Signing in before the second run lets the sync reach the inbox as well as the articles.
        // Cancelling the earlier notifications makes the later non-empty check stand for this run
        // alone.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        AppIntroActivityTest.signIn(Robolectric.buildActivity(AppIntroActivity.class).setup().get(), "pete", "frugal-pete", true);
        Host.waitFor(AppConfig::isForumLoggedIn);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        AppUtils.scheduleBackgroundSync(app);
        // Six is the total number of posts the test expects across all served feeds after one
        // online run.
        Host.waitFor(() -> Host.queryInt("SELECT COUNT(*) FROM Posts") == 6);
        // Pete's inbox holds an unread message.
        Host.waitFor(() -> !notifications(app).isEmpty());
    }

    @Test
    public void aPushForAnArticleRefreshesAndNotifiesForASubscribedFeed() throws Exception {
        MMMApplication app = Host.start();
        AppUtils.setPreferenceBoolean("FIRST_LAUNCH_COMPLETE", true);
        FeedManager.syncRemoteFeeds(app);
        Host.waitFor(() -> FeedManager.getAllFeeds(app).size() == 3);
        FeedManager.subscribeToFeedById(app, 3);
        Host.waitFor(() -> FeedManager.getSubscribedFeeds(app).get(3) != null);
        MMMFirebaseMessagingService service = Robolectric.buildService(MMMFirebaseMessagingService.class).create().get();
        // The data names feed 3, the one subscribed to above. The test expects its three posts to
        // be stored, and one notification whose text counts them.
        service.onMessageReceived(new RemoteMessage.Builder("blog-3").addData("feed_id", "3").addData("article_id", "303").build());
        Host.waitFor(() -> Host.queryInt("SELECT COUNT(*) FROM Posts WHERE FeedID = 3") == 3);
        Host.waitFor(() -> !notifications(app).isEmpty());
        assertEquals("3 new posts from Index Fund Diary", shadowOf(notifications(app).get(0)).getContentText().toString());
    }
}
