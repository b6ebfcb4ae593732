/*
 * Runs an onboarding slide sequence built on the AppIntro library. On first launch it shows
 * welcome and sort-order slides, and in every case it shows a forum sign-in/registration slide
 * followed by a profile slide. The sign-in handlers check the input and call ForumApi
 * asynchronously. Success callbacks store the password encrypted, refresh profile fields and
 * advance a slide; failures map server text to short messages shown inline and in a toast. Slide
 * changes and onResume refresh the profile slide from AppConfig. Done, Skip and the
 * change-location handler all end in completeIntro, which marks the intro complete, resyncs and
 * opens the next screen or just finishes.
 */
package com.belmetix.feed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;
import com.google.firebase.analytics.FirebaseAnalytics;

import logging.Logger;

public class AppIntroActivity extends AppIntro {

    /**
     * Set from the FromNotification intent extra. When true, the action bar title becomes Sign In,
     * and completeIntro may finish without opening another screen.
     */
    boolean fromNotification = false;
    /**
     * Holds the FIRST_LAUNCH_COMPLETE preference read in onCreate; true means the intro was
     * completed before, so the welcome and sort-order slides are left out.
     */
    boolean firstLaunch = false;

    /**
     * Post passed in the RSSPost extra. When it is non-null, completeIntro opens
     * SwipeReaderActivity with it instead of the main screen.
     */
    private RssPost notification;
    /**
     * Set only by changeLocationClicked and cleared at the end of completeIntro, so one location
     * click redirects a single completion to MapActivity.
     */
    private boolean openMap = false;
    private FirebaseAnalytics analytics;

    /**
     * Layout of the slide currently shown, recorded in onSlideChanged. It stays 0 until the first
     * slide change, which keeps onResume from refreshing before any slide is known.
     */
    private int layoutId = 0;
    /**
     * Switches the sign-in slide between register mode (switch checked: email field and label
     * visible, button reads Register) and login mode (email views GONE, button reads Login). The
     * view must be a Switch. showVerifyEmailDialog calls this directly after unchecking the
     * switch.
     */
    public void changeExistingAccount(View view)
    {
        Switch sw = (Switch)view;
        boolean checked = sw.isChecked();
        int visibility = checked ? View.VISIBLE : View.GONE;
        String text = checked ? "Register" : "Login";
        findViewById(R.id.appintro_forumsauth_email).setVisibility(visibility);
        findViewById(R.id.appintro_forumsauth_email_label).setVisibility(visibility);

        Button btn = findViewById(R.id.appintro_forumsauth_login);
        btn.setText(text);
    }

    /**
     * Runs after the anonymous switch has already flipped, so isChecked is the state the user
     * asked for. When logged in, turning it on asks for confirmation and turning it off shows the
     * real name. When not logged in, the switch is kept on and the user is offered a way back to
     * sign-in.
     */
    public void changeHideUsernamePreference(View view){
        Switch sw = findViewById(R.id.appintro_profile_anonymous);
        if (sw != null){
            Boolean anon = sw.isChecked();
            Logger.d("currently anonymous: %b", anon);
            if (AppConfig.isForumLoggedIn()) {
                if (anon) {
                    new AlertDialog.Builder(this)
                            .setTitle("Hide display name")
                            .setMessage("Hiding your display name disables private messaging and sets your name to 'Anonymous' for profiles and commenting. Your credentials are still used to authenticate. Are you sure you want to hide your display name and disable private messaging?")
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Cancelling goes through showDisplayName, which also unchecks
                                    // the switch the user just turned on.
                                    showDisplayName();
                                }
                            })
                            .setPositiveButton("Hide", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setAnonymousName();
                                }
                            })
                            .create()
                            .show();
                } else {
                    showDisplayName();
                }
            } else {
                // Without a forum login the user stays anonymous, so the switch is put back to
                // checked whatever was tapped.
                sw.setChecked(true);
                new AlertDialog.Builder(this)
                        .setTitle("Must Authenticate")
                        .setMessage("You must first authenticate to hide your display name. Would you like to authenticate now?")
                        .setNegativeButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // onCreate adds the sign-in slide directly before the profile
                                // slide, so one step back reaches it.
                                goToPreviousSlide();
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Ends the intro with openMap set, so completeIntro targets MapActivity.
     */
    public void changeLocationClicked(View view)
    {
        openMap = true;
        onIntroFinished();
    }

    /**
     * Handles the sign-in slide button. It overwrites FORUM_AUTH_COOKIE with notSet and reads the
     * fields. It requires username and password (plus email in register mode) and the terms
     * checkbox, then registers through ForumApi or delegates to loginWithForum. Email is read only
     * in register mode, so text left in that field during login is ignored.
     */
    public void forumsAuthLoginOnClick(View v)
    {
        Logger.d("Clicked login / register");
        AppUtils.setPreferenceString("FORUM_AUTH_COOKIE", "notSet");
        Switch toggle = findViewById(R.id.appintro_forumsauth_newaccount);
        boolean isRegister = toggle.isChecked();
        EditText usernameEdit = findViewById(R.id.appintro_forumsauth_username);
        String username = usernameEdit.getText().toString();
        EditText passwordEdit = findViewById(R.id.appintro_forumsauth_password);
        String password = passwordEdit.getText().toString();
        EditText emailEdit = findViewById(R.id.appintro_forumsauth_email);
        String email = isRegister ? emailEdit.getText().toString() : "";

        // Example: in register mode with username and password filled but email empty, the toast
        // names all three fields and nothing is sent.
        if (username.isEmpty() || password.isEmpty() || (isRegister && email.isEmpty())){

            String message = isRegister ? "Username, password, & email are required" : "Username & password are required";
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return;
        }
        CheckBox checkBox = findViewById(R.id.appintro_forumsauth_agreeTOS);
        boolean agree = checkBox.isChecked();
        // The terms check runs only after the field check, so an empty form reports missing fields
        // first.
        if (!agree)
        {
            Toast.makeText(this, "You must agree to the Terms of Service", Toast.LENGTH_SHORT).show();
        }
        else {
            if (isRegister){
                // A successful registration does not log in; the verify-email dialog offers that
                // later.
                ForumApi.register(this, username, email, password, new ForumApi.ForumTask.RegisterCallback() {
                    @Override
                    public void onFailure() {
                        String error = "Registration failed for unknown reason";
                        showAuthError(error);
                        Logger.info("Failed auth when attempting to register");
                        Toast.makeText(v.getContext(), error, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onRegister(FlagLabel response)
                    {
                        Logger.d("Register response: %b", response.success);
                        if (Boolean.TRUE.equals(response.success)) {
                            showVerifyEmailDialog();
                            return;
                        }
                        Logger.d(response.resultText);
                        String error;
                        // String.valueOf turns a null resultText into "null", which reaches the
                        // default case instead of throwing in the switch. Matching is exact and
                        // verbatim, so any other server wording gives the generic message.
                        switch (String.valueOf(response.resultText)){
                            case "That email address is already in use by another member.":
                                error = "This email is already in use";
                                break;
                            case ") This name is already in use by another member.":
                                error = "This username already exists";
                                break;
                            case "Sorry, registration is currently disabled.":
                                error =   "Sorry, registration is currently disabled";
                                break;
                            default:
                                error = "Registration failed for unknown reason";
                                break;
                        }
                        showAuthError(error);
                        Logger.info("Failed when attempting to register : %s", error);
                        Toast.makeText(v.getContext(), error, Toast.LENGTH_SHORT).show();
                    }

                });
            }
            else {
                loginWithForum(this);
            }
        }
    }

    /**
     * Reads the optional RSSPost and FromNotification extras, then builds the slide list. The
     * slide order matters because the profile slide steps back one slide to reach sign-in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle extras = getIntent().getExtras();
        notification = null;
        if (extras != null) {
            if (extras.containsKey("RSSPost")) {
                notification = (RssPost) extras.getSerializable("RSSPost");
            }
            if (extras.containsKey("FromNotification"))
            {
                fromNotification = extras.getBoolean("FromNotification");
            }
        }

        firstLaunch = AppUtils.getPreferenceBoolean("FIRST_LAUNCH_COMPLETE", false);

        // Returning users whose intro is already complete see only the sign-in and profile slides.
        if (!firstLaunch) {
            addSlide(AppIntroPageFragment.newInstance(R.layout.fragment_appintro_welcome));
            addSlide(AppIntroPageFragment.newInstance(R.layout.fragment_appintro_sortorder));
        }
        if (fromNotification && getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Sign In");
        }
        addSlide(AppIntroPageFragment.newInstance(R.layout.fragment_appintro_forumsauth));
        addSlide(AppIntroPageFragment.newInstance(R.layout.fragment_appintro_profile));

        setBarColor(getResources().getColor(R.color.colorAccent));
        setSeparatorColor(getResources().getColor(R.color.colorPrimaryDark));

    }

    /**
     * Copies the anonymous flag and display name from AppConfig into the profile slide. It does
     * nothing unless both views are currently in the hierarchy. It is called after a successful
     * login and before advancing.
     */
    public void loadProfileFields()
    {
        Switch sw = findViewById(R.id.appintro_profile_anonymous);
        TextView txtView = findViewById(R.id.appintro_profile_displayname);
        if (!(sw == null || txtView == null)){
            sw.setChecked(AppConfig.isAnonymousUser());
            txtView.setText(AppConfig.getCommentsDisplayName());
        }
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        onIntroFinished();
    }

    /**
     * Refreshes the profile slide when returning to this activity so values changed elsewhere are
     * shown. It is skipped until onSlideChanged has recorded a layout.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (layoutId > 0){
            Logger.d("onResume called for layoutid = %d", layoutId);
            updateProfileSlide(layoutId);

        }
    }

    /**
     * Done and Skip both complete the intro the same way, through onIntroFinished.
     */
    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        onIntroFinished();
    }

    /**
     * Records the new slide's layout for onResume and refreshes the slide if it is the profile
     * one. Each slide is cast to AppIntroPageFragment, so every added slide must be that type.
     */
    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
        if (newFragment != null) {
            AppIntroPageFragment introfrag = (AppIntroPageFragment)newFragment;
            layoutId = introfrag.layoutResId;
            updateProfileSlide(layoutId);
        }
    }

    /**
     * Acts only for the profile layout. It enables the display-name field only when logged in,
     * syncs the anonymous switch and shows the current display name. It then resolves the stored
     * community id to a title from the loaded communities.
     */
    void updateProfileSlide(int layoutId)
    {
        if (layoutId == R.layout.fragment_appintro_profile){
            Logger.d("inside appintro profile onSlideChanged");
            Switch sw = findViewById(R.id.appintro_profile_anonymous);
            TextView txtView = findViewById(R.id.appintro_profile_displayname);
            TextView locationView = findViewById(R.id.appintro_profile_location);
            if (sw != null) {
                txtView.setEnabled(AppConfig.isForumLoggedIn());
                sw.setChecked(AppConfig.isAnonymousUser());
            }
            if (txtView != null){
                txtView.setText(AppConfig.getCommentsDisplayName());
            }
            if (locationView != null){
                SparseArray<Community> allComms = AppUtils.loadCommunities(this);
                Logger.d("onSlide allCommunities count %d", allComms.size());
                // SparseArray.get returns null when the id has no entry, and the location then
                // shows as an empty string.
                final Community comm = allComms.get(AppConfig.getCommunityId());
                Logger.d("onSlide currentCommunity isnull = %b for %d", comm == null, AppConfig.getCommunityId());
                String txt = comm != null ? comm.title : "";
                locationView.setText(txt);
            }

        }
    }

    /**
     * Called after a successful registration. It returns the form to login mode, keeping the typed
     * username and password, and asks the user to verify their email. Complete runs loginWithForum
     * with those fields; Skip advances from sign-in to the profile slide without logging in.
     */
    public void showVerifyEmailDialog()
    {
        Switch sw = findViewById(R.id.appintro_forumsauth_newaccount);
        sw.setChecked(false);
        changeExistingAccount(sw);
        new AlertDialog.Builder(this)
                .setTitle("Verify email account")
                .setMessage("You must verify your email address to activate your account. Click 'Complete' after you activated your account using the email you received from the Acme forums.")
                .setNegativeButton("Skip", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        advanceAfterSkip();
                    }
                })
                .setPositiveButton("Complete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loginAfterVerification();
                    }
                })
                .create()
                .show();
    }

    public void advanceAfterSkip()
    {
        advanceSlide();
    }

    public void loginAfterVerification()
    {
        loginWithForum(this);
    }

    /**
     * Leaves anonymous mode in the UI: it unchecks the switch, enables the name field and fetches
     * the stored forum user's display name asynchronously. An empty name leaves the field
     * unchanged, and a failure is only logged. The stored comments display name is not changed
     * here.
     */
    public void showDisplayName()
    {
        Switch sw = findViewById(R.id.appintro_profile_anonymous);
        sw.setChecked(false);
        final TextView txtView = findViewById(R.id.appintro_profile_displayname);
        if (txtView != null) {
            txtView.setEnabled(true);
        }
        ForumApi.getUserInfo(this, AppConfig.getForumUsername(), new ForumApi.ForumTask.UserInfoCallback() {
            @Override
            public void onUserInfo(ArticleEntry userInfo) {
                String name = userInfo.displayName;
                if (!name.isEmpty() && txtView != null)
                {
                    txtView.setText(name);
                }
            }

            @Override
            public void onFailure() {
                Logger.e("Failed auth when attempting to retrieve user info");
            }
        });
    }

    /**
     * Marks the intro and the one-time auth conversion as done, resets and starts a sync, then
     * chooses where to go.
     */
    public void completeIntro()
    {
        AppUtils.setPreferenceBoolean("FIRST_LAUNCH_COMPLETE", true);
        AppUtils.setPreferenceBoolean("ONE_TIME_AUTH_CONVERTED", true);
        AppConfig.resetSync(this);
        Logger.d("synchronizing on launch - appIntro");
        AppConfig.performSynchronize(this);
        // When opened from a notification with no post and no map request, the intro just
        // finishes.
        if (fromNotification && !openMap && notification == null)
        {
            finish();
        }
        else {
            // The map comes first if requested, then the reader when a post was passed, then the
            // main screen. Example: a notification carrying a post, with no location click, opens
            // SwipeReaderActivity.
            Class<?> targetActivity = notification != null ? SwipeReaderActivity.class : MainActivity.class;

            if (openMap){
                targetActivity = MapActivity.class;
            }

            // Without a network the map is not opened and the intro stays open. openMap is still
            // cleared below, so a later Done opens the main screen.
            if (openMap && !AppUtils.isNetworkConnected(this)){
                Toast.makeText(this, "Map requires network connection", Toast.LENGTH_SHORT).show();
            }
            else {
                Intent itt = new Intent(this, targetActivity);
                if (notification != null){
                    itt.putExtra("RSSPost", notification);
                    itt.putExtra("FromNotification", true);
                    itt.putExtra("FilterToApply", "all");
                    // The post is opened on top of SwipeReaderActivity's declared parent stack, so
                    // Back navigates through that parent.
                    TaskStackBuilder.create(this)
                            .addParentStack(SwipeReaderActivity.class)
                            .addNextIntent(itt)
                            .startActivities();
                } else {
                    itt.putExtra("FromSplash", true);
                    startActivity(itt);
                }
            }
        }
        openMap = false;
    }

    /**
     * Stores Anonymous as the comments display name and shows it in a disabled field so it cannot
     * be edited while hidden.
     */
    public void setAnonymousName()
    {
        AppConfig.setCommentsDisplayName("Anonymous");
        TextView txtView = findViewById(R.id.appintro_profile_displayname);
        if (txtView != null)
        {
            txtView.setText(AppConfig.getCommentsDisplayName());
            txtView.setEnabled(false);
        }
    }

    /**
     * An empty string hides the error view; loginWithForum uses this to clear the previous error
     * before each attempt.
     */
    public void showAuthError(String error)
    {
        TextView tView = findViewById(R.id.appintro_forumsauth_authenticationError);
        if (tView != null) {
            tView.setVisibility(error.isEmpty() ? View.GONE : View.VISIBLE);
            tView.setText(error);
        }
    }


    /**
     * Reads the sign-in fields itself, so it serves both the login button and the
     * post-verification path. On success it stores the password encrypted under PREF_FORUM_AUTH_P,
     * or as an empty string if encryption throws. It also sends the anon token, logs a signin
     * event, updates the message user, refreshes profile fields and advances. The toast shows on
     * both success and failure.
     */
    public void loginWithForum(Context context)
    {
        showAuthError("");
        EditText usernameEdit = findViewById(R.id.appintro_forumsauth_username);
        final String username = usernameEdit.getText().toString();
        EditText passwordEdit = findViewById(R.id.appintro_forumsauth_password);
        final String password = passwordEdit.getText().toString();
        if (username.isEmpty() || password.isEmpty()){
            Toast.makeText(this, "Username & password are required", Toast.LENGTH_SHORT).show();
            return;
        }


        ForumApi.login(this, username, password, new ForumApi.ForumTask.LoginCallback() {
            @Override
            public void onFailure() {
                Logger.info("Failed auth when attempting to login");
                showAuthError("Login failed for unknown reason");
            }

            @Override
            public void onLogin(LoginResponse response) {
                Logger.d(response.status);
                String token = response.status;
                // Only the exact status successful_auth counts as success; any other status is
                // treated as error text.
                boolean success = token.equals("successful_auth");
                String message;
                if (success){
                    String encryptedPassword;
                    try {
                        encryptedPassword = PreferenceCrypto.encrypt("PREF_FORUM_AUTH_P", password);
                    } catch (Exception e) {
                        Logger.e("Encryption error %s", e.toString());
                        encryptedPassword = "";
                    }
                    AppUtils.setPreferenceString("PREF_FORUM_AUTH_P", encryptedPassword);
                    message = String.format("Logged in as %s!", response.user.loginName);
                    Logger.info("User %d has logged in as %s", response.user.userId, response.user.loginName);
                    RemoteDbRequests.sendAccessToken(context, AppConfig.getOrCreateAnonToken(), null);
                    analytics.logEvent("signin", new Bundle());
                    // A positive result from matchBloggerState for the user's email hash sets
                    // SUPPORTER_EXPIRATION to 1.
                    if (FeedManager.matchBloggerState(context, 0, AppConfig.getEmailHash(), "") > 0)
                    {
                        Logger.info("Blogger recognized. We love our bloggers!");
                        AppUtils.setPreferenceLong("SUPPORTER_EXPIRATION", 1L);
                    }
                    AppConfig.updateMessageUser(context, true);
                    loadProfileFields();
                    advanceSlide();
                }
                else {
                    Logger.info("Authentication failed. %s", response.status);
                    // Exact-text mapping. An incorrect password and an unknown username both give
                    // one message that does not say which was wrong.
                    switch (response.status) {
                        case "An Error Has Occurred! Your email address needs to be validated before you can login. Need another activation email?":
                            message = "Check email for account verification";
                            break;
                        case "Password incorrect ":
                        case "That username does not exist.":
                            message = "Username or password incorrect";
                            break;
                        default:
                            message = "Login failed";
                            break;
                    }
                    showAuthError(message);
                }
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hides the keyboard and takes the same path as tapping the login button, including the
     * register branch when the switch is on.
     */
    void submitLogin()
    {
        View view = findViewById(R.id.appintro_forumsauth_password);
        AppUtils.hideKeyboard(view);
        View btn = findViewById(R.id.appintro_forumsauth_login);
        forumsAuthLoginOnClick(btn);
    }

    private void  onIntroFinished()
    {
        completeIntro();
    }
    private void advanceSlide()
    {
        goToNextSlide();
   }


    /**
     * Opens the full feed list through AppUtils without completing the intro.
     */
    public void manageBlogsClick(View view) {
        AppUtils.showAllFeeds(this);
    }

    void nextSlide()
    {
        goToNextSlide();
    }
}
