/*
 * Robolectric tests of how AppConfig reaches the server: sending profile fields, applying the
 * server's read list only for a supporter, and storing the forum email encrypted. listen records
 * the HAS_UPDATES flag from each user-sync-complete local broadcast in syncs. A test waits on the
 * size of syncs to know a sync finished, and reads the flag to see whether the sync changed
 * anything. Each test starts with Host.start and polls with Host.waitFor, because sync work
 * finishes asynchronously.
 */
package com.belmetix.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    /**
     * One entry per finished sync, in arrival order. JUnit creates a new test instance for each
     * test method, so the list starts empty every time.
     */
    private final List<Boolean> syncs = new ArrayList<>();

    private void listen(MMMApplication app) {
        // Registered with the app's LocalBroadcastManager, so only broadcasts sent within the
        // process are counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncs.add(intent.getBooleanExtra("HAS_UPDATES", false));
            }
        }, new IntentFilter("com.belmetix.mmm.user_synch_complete"));
    }

    @Test
    public void launchInfoAndUserSyncReachTheServer() throws Exception {
        MMMApplication app = Host.start();
        listen(app);
        String me = AppConfig.getForumOrAnonId();
        // The padded value is expected back trimmed in the server record.
        AppConfig.setCommentsDisplayName(" Ann\n");
        // resetSync is what sends the name. The wait polls the server record because no broadcast
        // is awaited here.
        AppConfig.resetSync(app);
        Host.waitFor(() -> "Ann".equals(StandInServer.apiRecord(me).optString("name")));
        AppConfig.setCommentsDisplayWebsite("https://ann.example");
        // performSynchronize sends the website. Waiting for the broadcast makes sure the record is
        // read only after the sync ends.
        AppConfig.performSynchronize(app);
        Host.waitFor(() -> syncs.size() == 1);
        assertEquals("https://ann.example", StandInServer.apiRecord(me).getString("website"));
    }

    @Test
    public void theServersListsApplyOnlyForASupporter() throws Exception {
        MMMApplication app = Host.start();
        listen(app);
        PostManager.refreshPosts(app, false);
        Host.waitFor(() -> Host.queryInt("SELECT COUNT(*) FROM Posts") == 6);
        String me = AppConfig.getForumOrAnonId();
        // Another device of this user read article 104: the server has it, this device does not.
        PostManager.setPostRead(app, FirebaseAnalytics.getInstance(app), PostManager.getPostById(app, new PostKey(1, 104)), false);
        Host.waitFor(() -> StandInServer.apiRecord(me).getJSONArray("read").length() == 1);
        // Clears the read flag on the device only, so the article is read on the server but unread
        // here.
        AppUtils.executeSql(app, "UPDATE Posts SET IsRead = 0 WHERE GUID = 104");

        AppConfig.performSynchronize(app);
        Host.waitFor(() -> syncs.size() == 1);
        // Without supporter status, the sync reports no updates and leaves the local flag at 0.
        assertFalse(syncs.get(0));
        assertEquals(0, Host.queryInt("SELECT IsRead FROM Posts WHERE GUID = 104"));

        // The feed's blogger is a supporter by the app's own rule.
        AppConfig.setForumEmail("blogger@blog.example");
        // Syncing the feeds after the email is set is what makes isSupporter true.
        FeedManager.syncRemoteFeeds(app);
        Host.waitFor(AppConfig::isSupporter);
        AppConfig.performSynchronize(app);
        Host.waitFor(() -> syncs.size() == 2);
        // Now the same sync applies the server's read list: it reports updates and marks article
        // 104 read.
        assertTrue(syncs.get(1));
        assertEquals(1, Host.queryInt("SELECT IsRead FROM Posts WHERE GUID = 104"));
    }

    @Test
    public void theForumEmailIsStoredEncrypted() throws Exception {
        Host.start();
        AppConfig.setForumEmail("ann@example.org");
        // Reads the raw preference to see how it is stored: it must be non-empty and must not
        // contain the address text.
        String stored = AppUtils.getPreferenceString("PREF_FORUM_EMAIL", "");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains("ann"));
        assertEquals("ann@example.org", AppConfig.getForumEmail());
        // A PreferenceCrypto round trip keyed by the preference name: the encrypted text differs
        // from the input and decrypts back to it.
        String password = PreferenceCrypto.encrypt("PREF_FORUM_AUTH_P", "s3cret");
        assertNotEquals("s3cret", password);
        assertEquals("s3cret", PreferenceCrypto.decrypt("PREF_FORUM_AUTH_P", password));
    }
}
