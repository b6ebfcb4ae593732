/*
 * Drives the settings screen the way MainActivity opens it and checks what its preference
 * listeners accept, the sign-in and sign-out toggle, the background sync schedule kept in
 * WorkManager, and the mark-all-unread action. openSettings starts the host and stores the
 * application in the app field, which later tests use for WorkManager and posts. Main-thread work
 * that the app posts, such as dialog results and reactions to preference changes, only runs when a
 * test idles the main looper. Because of that, each test idles the looper between acting and
 * asserting.
 */
package com.belmetix.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private MMMApplication app;

    /**
     * Robolectric does not follow the intent that MainActivity starts, so this builds
     * SettingsActivity from that intent by hand.
     */
    private SettingsActivity openSettings() throws Exception {
        app = Host.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavItemSelected(R.id.nav_settings, false);
        // EXTRA_SHOW_FRAGMENT makes the PreferenceActivity open straight on the general fragment
        // instead of its header list.
        Intent opened = shadowOf(main).getNextStartedActivity()
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.GeneralPreferenceFragment.class.getName());
        return Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
    }

    private static PreferenceFragment general(SettingsActivity settings) {
        // Relies on the general fragment being the first fragment in the framework (not androidx)
        // fragment manager.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** What the settings screen answers when the user picks value for key. */
    private static boolean change(PreferenceFragment general, String key, Object value) {
        Preference preference = general.findPreference(key);
        // Calls the listener directly, as the Preference does before it saves a value: a false
        // return means the screen refuses the choice, and the value is not stored either way.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void supporterChoicesAreRefusedForANonSupporterAndTheSignInEntryMatchesTheLogin() throws Exception {
        PreferenceFragment general = general(openSettings());
        // No one has signed in here, so these values are checked for a non-supporter: autoplay off
        // is refused, and an offline limit of "50" is refused while "20" is accepted.
        assertFalse(change(general, "PREF_TTS_AUTOPLAY", false));
        assertFalse(change(general, "PREF_MAXIMUM_OFFLINE_ARTICLES", "50"));
        assertTrue(change(general, "PREF_MAXIMUM_OFFLINE_ARTICLES", "20"));
        // Only one of the two toggles is present at a time, and which one depends on the login
        // state.
        assertNotNull(general.findPreference("SignInToggle"));
        assertNull(general.findPreference("SignOutToggle"));
    }

    @Test
    public void signingOutAfterConfirmationClearsTheForumAccount() throws Exception {
        Host.start();
        AppUtils.setPreferenceBoolean("FIRST_LAUNCH_COMPLETE", true);
        // Signs in through the intro screen, and then polls because the login only completes
        // later.
        AppIntroActivityTest.signIn(Robolectric.buildActivity(AppIntroActivity.class).setup().get(), "anna", "needle-thread", true);
        Host.waitFor(AppConfig::isForumLoggedIn);
        SettingsActivity settings = openSettings();
        assertNotNull(general(settings).findPreference("SignOutToggle"));
        // A plain Button is passed only as the click source. The confirmation dialog must be
        // accepted, and the main looper idled, before the forum account is cleared.
        settings.toggleSignIn(new android.widget.Button(settings));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppConfig.isForumLoggedIn());
        // After sign-out, the username and email read as empty strings, not null.
        assertEquals("", AppConfig.getForumUsername());
        assertEquals("", AppConfig.getForumEmail());
    }

    @Test
    public void aNewSyncFrequencyReschedulesTheBackgroundSync() throws Exception {
        openSettings();
        // Changing the stored preference is enough, because the app reacts to it on the main
        // thread once the looper is idled.
        AppUtils.setPreferenceString("PREF_BACKGROUND_SYNC_FREQUENCY", "60");
        shadowOf(Looper.getMainLooper()).idle();
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("MMMSyncJob").get();
        assertEquals(1, work.size());
        String id = work.get(0).getId().toString();
        // The WorkSpec query runs on its own executor thread instead of the main thread the test
        // runs on.
        long interval = java.util.concurrent.Executors.newSingleThreadExecutor().submit(() ->
                WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(id).intervalDuration).get();
        // The preference value "60" is read as minutes: 60 × 60 × 1000 = 3,600,000 ms.
        assertEquals(60L * 60 * 1000, interval);
        AppUtils.setPreferenceBoolean("PREF_BACKGROUND_SYNC_ENABLED", false);
        shadowOf(Looper.getMainLooper()).idle();
        // Disabling sync cancels the same unique work entry rather than removing it, so get(0)
        // still exists with state CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("MMMSyncJob").get().get(0).getState());
    }

    @Test
    public void markAllUnreadClearsTheReadArticles() throws Exception {
        SettingsActivity settings = openSettings();
        PostManager.refreshPosts(app, false);
        // refreshPosts fetches on its own, so the test waits until all six posts are stored.
        Host.waitFor(() -> Host.queryInt("SELECT COUNT(*) FROM Posts") == 6);
        AppUtils.executeSql(app, "UPDATE Posts SET IsRead = 1");
        // This only opens a confirmation dialog. Nothing is reset until the positive button is
        // clicked and the looper is idled.
        settings.markAllUnreadButtonClick(new android.view.View(settings));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Host.queryInt("SELECT COUNT(*) FROM Posts WHERE IsRead = 1"));
    }
}
