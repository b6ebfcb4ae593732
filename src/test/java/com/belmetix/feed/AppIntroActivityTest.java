/*
 * Robolectric tests that drive the intro slides and the forum sign-in and register flows through
 * the activity's own handlers, then check preferences, AppConfig state and the next started
 * activity. tap clicks the shown button with a given text and then runs the main looper, so queued
 * UI work finishes. signIn fills the sign-in fields and calls forumsAuthLoginOnClick directly.
 * Sign-in results arrive asynchronously, so tests wait with Host.waitFor on
 * AppConfig.isForumLoggedIn or on a view state before asserting.
 */
package com.belmetix.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;


import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppIntroActivityTest {

    static void tap(AppIntroActivity intro, String text) {
        Host.findView(intro.getWindow().getDecorView(), Host.shownButton(text)).performClick();
        // Idling after the click runs any work the click posted to the main looper before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the sign-in slide and presses its button. */
    static void signIn(AppIntroActivity intro, String user, String password, boolean agree) {
        ((EditText) intro.findViewById(R.id.appintro_forumsauth_username)).setText(user);
        ((EditText) intro.findViewById(R.id.appintro_forumsauth_password)).setText(password);
        ((CheckBox) intro.findViewById(R.id.appintro_forumsauth_agreeTOS)).setChecked(agree);
        // Calls the handler directly with the login view instead of performing a view click.
        intro.forumsAuthLoginOnClick(intro.findViewById(R.id.appintro_forumsauth_login));
    }

    @Test
    public void theFirstLaunchSlidesSetTheSortOrderAndNameThenOpenTheList() throws Exception {
        Host.start();
        // setup takes the activity through create, start and resume, so the first slide is live.
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        tap(intro, "Next");
        ((TabLayout) intro.findViewById(R.id.appintro_sortorder_tabs)).getTabAt(1).select();
        assertFalse(AppUtils.getPreferenceBoolean("sort_newest_first", true));
        tap(intro, "Next");
        tap(intro, "Next");
        ((EditText) intro.findViewById(R.id.appintro_profile_displayname)).setText("Saver Sam");
        assertEquals("Saver Sam", AppConfig.getCommentsDisplayName());
        // Hiding the name while not signed in opens a dialog asking for authentication instead of
        // changing the setting.
        intro.changeHideUsernamePreference(intro.findViewById(R.id.appintro_profile_anonymous));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("You must first authenticate"));
        ShadowDialog.getLatestDialog().dismiss();
        // Done on the last slide ends the intro: FIRST_LAUNCH_COMPLETE is set and MainActivity is
        // started.
        tap(intro, "Done");
        assertTrue(AppUtils.getPreferenceBoolean("FIRST_LAUNCH_COMPLETE", false));
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aFirstLaunchSignInFromTheProfileSlideShowsTheForumNameThere() throws Exception {
        MMMApplication app = Host.start();
        // Built with the intent from SplashActivityTest.launch rather than a default one.
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class, SplashActivityTest.launch(app, new Intent(Intent.ACTION_MAIN))).setup().get();
        tap(intro, "Next");
        tap(intro, "Next");
        tap(intro, "Next");
        // Hiding the name asks for a sign-in first, and Yes goes back to the sign-in slide.
        intro.changeHideUsernamePreference(intro.findViewById(R.id.appintro_profile_anonymous));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A sign-in here is expected to fill the profile slide with the account's forum name and
        // to leave the anonymous switch off.
        signIn(intro, "anna", "needle-thread", true);
        Host.waitFor(AppConfig::isForumLoggedIn);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anna", ((TextView) intro.findViewById(R.id.appintro_profile_displayname)).getText().toString());
        assertFalse(((Switch) intro.findViewById(R.id.appintro_profile_anonymous)).isChecked());
        assertEquals("Anna", AppConfig.getCommentsDisplayName());
    }

    @Test
    public void signingInNeedsTheTermsRefusesAWrongPasswordAndKeepsTheCredentialsEncrypted() throws Exception {
        Host.start();
        // Set before the activity is built, unlike in the two first-launch tests.
        AppUtils.setPreferenceBoolean("FIRST_LAUNCH_COMPLETE", true);
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        // Without agreeing to the terms nothing signs in, so the check follows at once with no
        // wait.
        signIn(intro, "anna", "needle-thread", false);
        assertFalse(AppConfig.isForumLoggedIn());

        signIn(intro, "anna", "wrong", true);
        TextView error = intro.findViewById(R.id.appintro_forumsauth_authenticationError);
        // Wrong credentials show the error view. The wait polls it because the answer arrives
        // asynchronously.
        Host.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Username or password incorrect", error.getText().toString());

        signIn(intro, "anna", "needle-thread", true);
        Host.waitFor(AppConfig::isForumLoggedIn);
        // The stored email comes from the sign-in result, since no email was typed on this path.
        assertEquals("anna@frugal.example", AppConfig.getForumEmail());
        String storedPassword = AppUtils.getPreferenceString("PREF_FORUM_AUTH_P", "");
        // The raw preference holds the password, but not as plain text, and it decrypts with the
        // preference name as key.
        assertFalse(storedPassword.isEmpty() || storedPassword.contains("needle"));
        assertEquals("needle-thread", PreferenceCrypto.decrypt("PREF_FORUM_AUTH_P", storedPassword));
    }

    @Test
    public void aNewAccountCanRegisterAndThenSignIn() throws Exception {
        Host.start();
        AppUtils.setPreferenceBoolean("FIRST_LAUNCH_COMPLETE", true);
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        Switch register = intro.findViewById(R.id.appintro_forumsauth_newaccount);
        register.setChecked(true);
        // The switch is set first and then passed to changeExistingAccount, so the register form
        // applies before the email field is filled.
        intro.changeExistingAccount(register);
        ((EditText) intro.findViewById(R.id.appintro_forumsauth_email)).setText("new.saver@example.org");
        signIn(intro, "newsaver", "s3cret-pass", true);
        // Registration ends with a dialog. The wait checks both that a dialog exists and that it
        // is showing, and its positive button then leads to the sign-in.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(AppConfig::isForumLoggedIn);
        assertEquals("newsaver", AppConfig.getForumUsername());
    }

    @Test
    public void aSignedInUserCanHideTheDisplayNameAndShowItAgain() throws Exception {
        Host.start();
        AppUtils.setPreferenceBoolean("FIRST_LAUNCH_COMPLETE", true);
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        signIn(intro, "ravi", "buy-and-hold", true);
        Host.waitFor(AppConfig::isForumLoggedIn);
        Switch anonymous = intro.findViewById(R.id.appintro_profile_anonymous);
        // The switch is set first and then passed to the handler, the way a user's toggle would
        // leave it.
        anonymous.setChecked(true);
        intro.changeHideUsernamePreference(anonymous);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppConfig.isAnonymousUser());

        anonymous.setChecked(false);
        // Turning it off again needs no dialog. The wait allows for the name to return to the view
        // asynchronously.
        intro.changeHideUsernamePreference(anonymous);
        TextView name = intro.findViewById(R.id.appintro_profile_displayname);
        Host.waitFor(() -> "Ravi".contentEquals(name.getText()));
    }
}
