/*
 * Covers the community side of the app for a user signed in to the forum: editing the profile,
 * picking an avatar, choosing a community on the map and listing its members, and the community
 * set automatically at launch. Profile changes are stored in AppConfig at once and reach the API
 * record on StandInServer later, so server checks poll through Host.waitFor. Dialogs are answered
 * by pressing their positive button, and the main looper is idled so the click's work runs before
 * the next check.
 */
package com.belmetix.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

    /**
     * Set by openProfile and by the launch test; the other helpers need it set first.
     */
    private MMMApplication app;

    /** Anna, signed in, opens her profile from Settings. */
    private ProfileActivity openProfile() throws Exception {
        app = Host.start();
        AppUtils.setPreferenceBoolean("FIRST_LAUNCH_COMPLETE", true);
        AppIntroActivityTest.signIn(Robolectric.buildActivity(AppIntroActivity.class).setup().get(), "anna", "needle-thread", true);
        Host.waitFor(AppConfig::isForumLoggedIn);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.manageProfile(null);
        // The profile is built from the intent Settings started, so it receives whatever extras
        // Settings put in.
        Intent opened = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(ProfileActivity.class, opened).setup().get();
    }

    private static String onServer(String key) throws Exception {
        // Reads one string field of this user's API record. getString throws when the key is
        // absent, and Host.waitFor passes that on as a test failure.
        return StandInServer.apiRecord(AppConfig.getForumOrAnonId()).getString(key);
    }

    /** Types text into a profile field and presses Done, as the keyboard would. */
    private static void enter(EditText field, String text) {
        // The field gets focus before its text changes, as it would when tapped.
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void profileEditsAreStoredAndSentAndTheForumNameCanBeAdopted() throws Exception {
        ProfileActivity profile = openProfile();
        // A new account starts as an inactive supporter, and with no website set the website
        // warning is shown.
        assertEquals("Supporter: Inactive", ((TextView) profile.findViewById(R.id.profile_supporter_level)).getText().toString());
        assertTrue(profile.findViewById(R.id.profile_website_warning).isShown());
        enter(profile.findViewById(R.id.profile_displayname), "Anna Saves");
        assertEquals("Anna Saves", AppConfig.getCommentsDisplayName());
        Host.waitFor(() -> "Anna Saves".equals(onServer("name")));
        enter(profile.findViewById(R.id.profile_website), "https://anna.example");
        Host.waitFor(() -> "https://anna.example".equals(onServer("website")));

        View warning = profile.findViewById(R.id.profile_displayname_warning);
        // The display-name warning shows up later than the edit, so it is polled. Pressing it and
        // confirming the dialog adopts the forum's own name, both locally and on the server.
        Host.waitFor(() -> warning.getVisibility() == View.VISIBLE);
        warning.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anna", AppConfig.getCommentsDisplayName());
        Host.waitFor(() -> "Anna".equals(onServer("name")));
    }

    @Test
    public void aPickedAvatarIsSavedUploadedToBothServersAndShown() throws Exception {
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.profile_image).performClick();
        // Tapping the picture first asks for storage permission under request code 5029. The grant
        // is then delivered by hand, as the system would deliver it after the prompt.
        assertEquals(5029, shadowOf(profile).getLastRequestedPermission().requestCode);
        profile.onRequestPermissionsResult(5029, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is started for a result, and both picks below are delivered back against this
        // same intent.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        File picked = new File(app.getCacheDir(), "holiday.png");
        // The image is copied into the app's cache and returned as a file URI, the kind of result
        // a gallery pick gives.
        Files.copy(new File("stubs/standin/placeholder.png").toPath(), picked.toPath());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Host.waitFor(() -> AppConfig.getAvatarType() == 2);
        File saved = new File(app.getFilesDir(), "Pictures/profile");
        // Once avatar type 2 is stored, both a PNG and a WebP copy must be non-empty, and the
        // server must hold the same type.
        assertTrue(new File(saved, "profilePic.png").length() > 0 && new File(saved, "profilePic.webp").length() > 0);
        assertEquals("2", onServer("avatar"));

        // A picture whose provider gives no MIME type, picked after the forum session ended
        // elsewhere: the forum upload signs in again and resends it with its file.
        Host.waitFor(() -> "Upload succeeded".equals(ShadowToast.getTextOfLatestToast()));
        // Overwriting the stored forum cookie makes the next forum upload need a fresh sign-in.
        AppUtils.setPreferenceString("FORUM_AUTH_COOKIE", "expired");
        // Resetting the toasts lets the next check see only the second upload's message.
        ShadowToast.reset();
        Uri scan = Uri.parse("content://scans/7");
        // The content URI is registered with a stream but no type, so the resolver reports no MIME
        // type for it.
        shadowOf(app.getContentResolver()).registerInputStream(scan, new java.io.FileInputStream("stubs/standin/placeholder.png"));
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(scan));
        Host.waitFor(() -> "Upload succeeded".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aSearchedPlaceBecomesTheCommunityAndItsUsersAreListedWithAMessageButton() throws Exception {
        ProfileActivity profile = openProfile();
        // setLocation with a null view starts the map screen, whose intent is taken from the
        // shadow.
        profile.setLocation(null);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        ((EditText) map.findViewById(R.id.map_search_text)).setText("london");
        map.searchPlaces(null);
        ListView places = map.findViewById(R.id.map_places);
        // Place search answers come back over the network, so the list is polled: two results for
        // the first query, one for the second.
        Host.waitFor(() -> places.getAdapter().getCount() == 2);
        ((EditText) map.findViewById(R.id.map_search_text)).setText("Boulder");
        map.searchPlaces(null);
        Host.waitFor(() -> places.getAdapter().getCount() == 1 && "Boulder, CO".equals(places.getAdapter().getItem(0)));
        // Clicking the single row stores its community id locally at once, and on the server
        // later.
        places.performItemClick(null, 0, 0);
        assertEquals(5574991, AppConfig.getCommunityId());
        Host.waitFor(() -> "5574991".equals(onServer("communityid")));

        RecyclerView users = map.findViewById(R.id.map_community_users);
        Host.waitFor(() -> users.getAdapter().getItemCount() == 4);
        // The list is laid out by hand so its rows exist as children and can be read by position.
        Host.laidOut(users);
        // Named before anonymous, supporters first, then by name; Anna has not set a name yet.
        String[] order = {"Pete", "Ravi", "Anonymous", "Anonymous"};
        for (int i = 0; i < order.length; i++)
            assertEquals(order[i], ((TextView) users.getChildAt(i).findViewById(R.id.community_users_profile_name)).getText().toString());
        // Row 1's message button opens the messaging editor, with FORUM_3 as the TO_ID extra.
        users.getChildAt(1).findViewById(R.id.community_users_profile_sendmessage).performClick();
        Intent editor = shadowOf(map).getNextStartedActivity();
        assertEquals(MessagingEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("FORUM_3", editor.getStringExtra("TO_ID"));

        // Back from the community screen, the profile resumes.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(profile);
        // Resuming re-reads the community, so the profile now shows the place chosen on the map.
        assertEquals("Boulder, CO", ((TextView) profile.findViewById(R.id.profile_location)).getText().toString());
    }

    @Test
    public void theIntroOpensTheCommunityScreen() throws Exception {
        Host.start();
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        // A null view is passed for the click; the only check is which activity it starts.
        intro.changeLocationClicked(null);
        assertEquals(MapActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void theLaunchSetsTheCommunityFromTheAddressAtMostOnceAWeek() throws Exception {
        app = Host.start();
        AppUtils.setPreferenceBoolean("FIRST_LAUNCH_COMPLETE", true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash screen resolves a community in the background, so the test polls until the id
        // is set. Only then is the stored list checked for that community's title.
        Host.waitFor(() -> AppConfig.getCommunityId() == 5574991);
        assertEquals("Boulder, CO", AppUtils.loadCommunities(app).get(5574991).title);

        // The community is reset to 0, then an update is asked for again right away, within the
        // week the test name allows.
        AppConfig.setCommunity(app, 0);
        String[] answer = {null};
        AppUtils.updateCommunities(app, new ResultCallback() {
            @Override
            public void onResult(String result) {
                answer[0] = result;
            }

            @Override
            public void onCancel() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Idle, sleep, idle: the first idle runs queued main-thread work, the pause lets any
        // background lookup finish, and the second idle delivers its answer, so a skipped update
        // is told apart from a slow one.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppConfig.getCommunityId());
        // The answer stays null, so onResult either was not called or was called with null.
        assertEquals(null, answer[0]);
    }
}
