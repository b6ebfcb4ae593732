/*
 * Settings screen built on the preference-header framework: headers come from a resource, and
 * GeneralPreferenceFragment is the only fragment beyond the base class the activity will host. Two
 * shared static change listeners sit between the user and stored values. One rewrites summaries
 * and refuses some list choices for non-supporters; the other refuses a switch change or sends it
 * to a feed-selection dialog instead of storing it. The fragment shows or hides sign-in, sign-out
 * and supporter entries from AppConfig state and reschedules background sync when sync settings
 * change. The public methods that take a View open dialogs or activities; toggleSignIn remembers
 * the clicked button so signOut and onResume can relabel it.
 */
package com.belmetix.feed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import logging.Logger;

@SuppressWarnings("ALL")
public class SettingsActivity extends DelegatePreferenceActivity {

    /**
     * Created in onCreate and used by signOut, so signOut must not run before onCreate.
     */
    FirebaseAnalytics analytics;
    /**
     * Last button passed to toggleSignIn. It stays null until that first click, and signOut and
     * onResume skip relabelling while it is null.
     */
    Button signInButton;

    /**
     * Static so the static bind helper can attach it; one instance serves every preference it is
     * bound to. Returning false rejects the value, so it is not stored and the summary is not
     * touched.
     */
    private static Preference.OnPreferenceChangeListener listPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            String stringValue = value.toString();

            if (preference instanceof ListPreference)
            {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 when the value is not an entry value, for example the
                // empty default read for an unset key, which leaves the summary null.
                int index = listPreference.findIndexOfValue(stringValue);

                String key = preference.getKey();
                if (key.equals("PREF_MAXIMUM_OFFLINE_ARTICLES"))
                {
                    Logger.d("Checking if user is supporter for preference change: Max Offline Articles");
                    // Only index 0 is open to everyone; choosing index 1 or later as a
                    // non-supporter shows a toast and returns false, keeping the old value.
                    if ((index >= 1) && !AppConfig.isSupporter())
                    {
                        Toast.makeText(preference.getContext(), R.string.pref_supporter_level_required, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);
            } else
            {
                Logger.d("Preference not a ListPreference");

                if (preference instanceof EditTextPreference)
                {
                    EditTextPreference etp = (EditTextPreference) preference;

                    // Masking needs the input type to equal exactly text class plus password
                    // variation; any other flag combination falls through to the plain summary.
                    if (etp.getEditText().getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD))
                    {
                        // A new char array is all NUL characters, so replacing each NUL yields one
                        // asterisk per character: a 6-character value shows as six asterisks.
                        String maskedValue = new String(new char[stringValue.length()]).replace("\0", "*");

                        preference.setSummary(maskedValue);

                    } else
                    {
                        preference.setSummary(stringValue);
                    }
                } else
                    // For all other preferences, set the summary to the value's
                    // simple string representation.
                    preference.setSummary(stringValue);
            }
            return true;

        }
    };

    /**
     * Both false returns leave the switch unchanged; any other key, or a preference that is not a
     * SwitchPreference, is accepted as is.
     */
    private static Preference.OnPreferenceChangeListener switchPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            if (preference instanceof SwitchPreference)
            {

                String key = preference.getKey();

                if (key.equals("PREF_TTS_AUTOPLAY"))
                {
                    Logger.d("Checking if user is supporter for preference change: TTS Autoplay");
                    // The new value is not checked, so non-supporters can neither turn autoplay on
                    // nor off.
                    if (!AppConfig.isSupporter())
                    {
                        Toast.makeText(preference.getContext(), R.string.pref_supporter_level_required, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } else if (key.equals("PREF_POST_NOTIFICATIONS_ENABLED"))
                {
                    Context prefContext = preference.getContext();
                    // The message is "Notify" when at least one feed is subscribed and empty
                    // otherwise; what it changes is up to showFeedSelectDialog.
                    String message = FeedManager.getSubscribedFeeds(prefContext).size() > 0 ? "Notify" : "";

                    AppUtils.showFeedSelectDialog(prefContext, message);
                    // The switch value is never stored by this listener; the fragment's
                    // updateNotificationsPreference sets the checked state from the subscription
                    // count on resume.
                    return false;
                }
            }
            return true;
        }

    };

    /**
     * Clears the forum login, logs the event, then labels the remembered button from the resulting
     * login state rather than assuming signed out.
     */
    void signOut()
    {
        AppConfig.resetForumLogin(this);
        analytics.logEvent("signout", new Bundle());

        if (signInButton != null) signInButton.setText(AppConfig.isForumLoggedIn() ? "Sign Out" : "Sign In");
    }

    /**
     * Three routes: not logged in opens the sign-in dialog, an anonymous login opens the anonymous
     * dialog, and any other login opens ProfileActivity.
     */
    public void manageProfile(View v)
    {
        if (!AppConfig.isForumLoggedIn())
        {
            AppUtils.showSignInDialog(this);
        } else
        {
            if (AppConfig.isAnonymousUser())
            {
                AppUtils.showAnonymousDialog(this);
            } else
            {
                Intent listIntent = new Intent(this, ProfileActivity.class);
                this.startActivity(listIntent);
            }
        }
    }

    /**
     * Asks for confirmation first; only OK marks every feed's articles unread, passing all feed
     * ids, and Cancel or dismissal changes nothing.
     */
    public void markAllUnreadButtonClick(final View v)
    {
        new AlertDialog.Builder(v.getContext())
                .setCancelable(true)
                .setMessage("Are you sure you want to mark all articles unread?")
                .setTitle("Mark All Articles Unread")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        PostManager.markAllUnread(v.getContext(), FeedManager.getAllFeedIds(v.getContext()));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Do nothing
                    }
                }).create().show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setUpHeaders();

        // Assigned after super.onCreate because getInstance needs a live context.
        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Refreshes the label on return, so a sign-in finished in another screen is reflected.
        if (signInButton != null) signInButton.setText(AppConfig.isForumLoggedIn() ? "Sign Out" : "Sign In");
    }

    private void setUpHeaders()
    {
        getSupportActionBar();
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target)
    {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    public boolean onIsMultiPane()
    {
        // Two-pane layout is used only on extra-large screens; smaller ones show headers and
        // fragments one at a time.
        return isXLargeScreen(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeScreen(Context context)
    {
        // The mask keeps only the size bits of screenLayout, and XLARGE is the largest size
        // constant, so the test is true exactly for extra-large screens.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     */
    private static void bindSummaryListener(Preference preference)
    {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(listPreferenceChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        listPreferenceChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Unlike bindSummaryListener this does not fire the listener at once, since a switch shows its
     * own state and firing it could trigger the supporter toast or the feed dialog.
     */
    private static void bindSwitchListener(Preference preference)
    {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(switchPreferenceChangeListener);
    }

    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        // Any fragment a header or intent names is checked here; only the base class and
        // GeneralPreferenceFragment pass, so a new fragment class must be added to this test.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(
                fragmentName);
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @SuppressWarnings("deprecation")
    public static class GeneralPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
    {

        /**
         * Kept from onCreate so updateNotificationsPreference can set its checked state.
         */
        SwitchPreference notificationsPreference;
        /**
         * Cached because once removed from the category, findPreference no longer finds it; the
         * first call must run while both entries are still in the hierarchy.
         */
        Preference signInPreference;
        Preference signOutPreference;


        /**
         * The switch is checked exactly when one or more feeds are subscribed: 0 subscriptions
         * leaves it off, 3 turn it on.
         */
        void updateNotificationsPreference()
        {
            if (notificationsPreference != null)
            {
                int subscribedNum = FeedManager.getSubscribedFeeds(getActivity().getApplicationContext()).size();
                notificationsPreference.setChecked(subscribedNum > 0);

            }
        }

        void updateSignInPreferences()
        {
            PreferenceCategory mCategory = (PreferenceCategory) findPreference("PREF_ACTIONS");

            if (signInPreference == null)
            {
                signInPreference = findPreference("SignInToggle");
            }

            if (signOutPreference == null)
            {
                signOutPreference = findPreference("SignOutToggle");
            }

            // PreferenceGroup ignores removing an absent entry and re-adding a present one, so
            // repeated resumes leave exactly one of the pair visible.
            if (AppConfig.isForumLoggedIn())
            {
                mCategory.removePreference(signInPreference);
                mCategory.addPreference(signOutPreference);
            } else
            {
                mCategory.removePreference(signOutPreference);
                mCategory.addPreference(signInPreference);
            }

        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Must load first; every findPreference below returns null otherwise.
            addPreferencesFromResource(R.xml.pref_general);

            setHasOptionsMenu(true);

            // Bind the summaries of list preferences to their values. When
            // their values change, their summaries are updated to reflect
            // the new value.
            bindSummaryListener(findPreference("PREF_BACKGROUND_SYNC_FREQUENCY"));
            // Binding also sets each summary right away from the stored string value.
            bindSummaryListener(findPreference("PREF_MAXIMUM_OFFLINE_ARTICLES"));

            bindSwitchListener(findPreference("PREF_TTS_AUTOPLAY"));

            notificationsPreference = (SwitchPreference) findPreference("PREF_POST_NOTIFICATIONS_ENABLED");

            // Attaches the switch listener, so user taps go through the feed dialog rather than
            // storing the value.
            bindSwitchListener(findPreference("PREF_POST_NOTIFICATIONS_ENABLED"));

            EditTextPreference version = (EditTextPreference) findPreference("version");
            Preference termsAndPolicies = findPreference("terms_and_policies");

            // Colours the whole title blue by spanning from 0 to its length.
            SpannableString termsAndPoliciesTitle = new SpannableString(termsAndPolicies.getTitle());
            termsAndPoliciesTitle.setSpan(new ForegroundColorSpan(Color.BLUE), 0, termsAndPoliciesTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            termsAndPolicies.setTitle(termsAndPoliciesTitle);

            Preference faq = findPreference("faq");
            SpannableString faqTitle = new SpannableString(faq.getTitle());
            faqTitle.setSpan(new ForegroundColorSpan(Color.BLUE), 0, faqTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            faq.setTitle(faqTitle);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // Registered on the app's default preferences and paired with the unregister in
            // onDestroy.
            preferences.registerOnSharedPreferenceChangeListener(this);

            // Stays empty if the lookup throws, so the title then ends in ": ".
            String installedVersion = "";

            try
            {
                installedVersion = AppUtils.getVersionName(getActivity().getApplicationContext());
            } catch (Exception e)
            {
                Logger.wtf(e, "Could not retrieve version number");
            }

            version.setTitle(getString(R.string.pref_title_version) + ": " + installedVersion);

            EditTextPreference SupporterExpiryDate = (EditTextPreference) findPreference("SupporterExpiryDate");
            Preference SubscribeButton = findPreference("SubscribeButton");
            Preference SupporterManageSubscription = findPreference("SupporterManageSubscription");
            PreferenceCategory supporterStatusCategory = (PreferenceCategory) findPreference("PREF_SUPPORTER_STATUS_CATEGORY");

            // Supporters lose the subscribe entry and see auto-renew status; everyone else loses
            // the expiry and manage-subscription entries.
            if (AppConfig.isSupporter())
            {
                supporterStatusCategory.removePreference(SubscribeButton);
                String s = "AutoRenew: ";
                // Defaults to true when the key was never stored, so a missing value reads
                // "AutoRenew: Enabled".
                s += AppUtils.getPreferenceBoolean("SUPPORTER_IS_AUTORENEW", true) ? "Enabled" : "Disabled";
                SupporterExpiryDate.setTitle(s);

                SpannableString linkTitle = new SpannableString("Manage Subscription");
                linkTitle.setSpan(new ForegroundColorSpan(Color.BLUE), 0, linkTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                linkTitle.setSpan(new UnderlineSpan(), 0, linkTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SupporterManageSubscription.setTitle(linkTitle);


            } else
            {
                supporterStatusCategory.removePreference(SupporterExpiryDate);
                supporterStatusCategory.removePreference(SupporterManageSubscription);

            }
        }

        @Override
        public void onDestroy()
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // Unregistered before super so no change callback runs after the fragment is gone,
            // when getActivity could be null.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int id = item.getItemId();
            // The action bar home button starts MainActivity; other items go to the default
            // handling.
            if (id == android.R.id.home)
            {
                startActivity(new Intent(getActivity(), MainActivity.class));
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onResume()
        {
            super.onResume();
            // Run on each resume so sign-in state and subscriptions changed elsewhere show here.
            updateSignInPreferences();
            updateNotificationsPreference();
        }

        /**
         * Called when a shared preference is changed, added, or removed. This
         * may be called even if a preference is set to its existing value.
         *
         * <p>This callback will be run on your main thread.
         *
         * @param sharedPreferences The {@link SharedPreferences} that received
         *                          the change.
         * @param key               The key of the preference that was changed, added, or
         *                          removed.
         */

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            Logger.d("inside the prefs listener %s", key);

            // Only the two sync keys reschedule background sync; other keys are only logged.
            switch (key)
            {
                case "PREF_BACKGROUND_SYNC_FREQUENCY":
                case "PREF_BACKGROUND_SYNC_ENABLED":
                    AppUtils.scheduleBackgroundSync(getActivity().getApplicationContext());
                    break;
            }

        }
    }

    /**
     * Stores the clicked view as the button to relabel; logged in asks to confirm sign-out,
     * otherwise sign-in starts.
     */
    public void toggleSignIn(View v)
    {
        signInButton = (Button) v;

        if (AppConfig.isForumLoggedIn())
        {
            final SettingsActivity activity = this;

            new AlertDialog.Builder(this)
                    .setTitle("Sign Out")
                    .setMessage("Are you sure you want to sign out from " + AppConfig.getForumUsername() + "?")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.onSignOutConfirmed(dialog, which))
                    .create()
                    .show();
        } else
        {
            AppUtils.startSignIn(this);
        }
    }


    /**
     * Dialog and button arguments are not used; confirmation simply signs out.
     */
    private void onSignOutConfirmed(DialogInterface dialog, int whichButton)
    {
        signOut();
    }


    /**
     * Uses the button's context to show the supporter dialog.
     */
    public void becomeSupporterButtonClick(final View SupporterButton)
    {
        AppUtils.showSupporterDialog(SupporterButton.getContext());
    }


}
