/*
 * Backs several onboarding slides with one fragment class. The layout resource id given to
 * newInstance is kept in the arguments, read back in onCreate, and inflated in onCreateView.
 * onViewCreated then switches on that id to wire the slide's links, switches, tabs or login
 * fields. As an AppIntro SlidePolicy, the class can hold the user on the forum login slide:
 * isPolicyRespected refuses only when that slide is not logged in, both fields hold text and
 * respected is false. After such a refusal, onUserIllegallyRequestedNextPage offers to skip or
 * retry. The respected flag is the state shared between onViewCreated and the dialog buttons.
 */
package com.belmetix.feed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.appintro.SlidePolicy;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;

import timber.log.Timber;

public class AppIntroPageFragment extends Fragment implements SlidePolicy {

    /**
     * Finds the form's scroll view through the root view, so it works from any field; does nothing
     * if the layout has no such view.
     */
    private static void scrollFormToBottom(View v) {
        ScrollView scrollView = v.getRootView().findViewById(R.id.appintro_forumsauth_scrollview);
        if (scrollView != null) {
            AppUtils.scrollToBottom(scrollView);
        }
    }
    /**
     * Only gaining focus scrolls, and the scroll is posted 100 ms later on the current thread's
     * looper rather than run at once.
     */
    private static void scrollOnFocus(View v, boolean hasFocus) {
        if(hasFocus) new Handler().postDelayed(() -> {
            scrollFormToBottom(v);
        }, 100);
    }
    /**
     * On the Next action it scrolls at once; returning false leaves the event unconsumed, so the
     * default Next handling still runs.
     */
    private static boolean handleEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_NEXT) {
            ScrollView scrollView = v.getRootView().findViewById(R.id.appintro_forumsauth_scrollview);
            if (scrollView != null) {
                AppUtils.scrollToBottom(scrollView);
            }
        }
        return false;
    }

    /**
     * The layout id is stored in the arguments bundle so it survives the fragment being recreated;
     * onCreate copies it back into layoutResId.
     */
    static AppIntroPageFragment newInstance(int layoutResId) {
        AppIntroPageFragment frag = new AppIntroPageFragment();
        Bundle args = new Bundle();
        args.putInt("layoutResId", layoutResId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Stays 0 when the arguments lack the key.
     */
    int layoutResId;
    /**
     * Starts true; the login slide resets it to the current login state in onViewCreated, and
     * either dialog button sets it true again.
     */
    private boolean respected = true;

    @Override
    public boolean isPolicyRespected() {
        // The hosting context must be an AppIntroActivity, or this cast throws ClassCastException.
        AppIntroActivity activity = (AppIntroActivity) getContext();

        // Every other slide, and a user already logged in, always passes.
        if(this.layoutResId != R.layout.fragment_appintro_forumsauth || AppConfig.isForumLoggedIn()) {
            return true;
        }

        String username = ((EditText)activity.findViewById(R.id.appintro_forumsauth_username)).getText().toString();
        String password = ((EditText)activity.findViewById(R.id.appintro_forumsauth_password)).getText().toString();

        // With either field empty the user may move on without logging in. Example: a username
        // typed with an empty password returns true; both filled with respected false returns
        // false.
        if(username.isEmpty()||password.isEmpty()) {
            return true;
        }

        return respected;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("layoutResId")) {
            layoutResId = getArguments().getInt("layoutResId");
        }
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        AppIntroActivity activity = (AppIntroActivity) getContext();

        // Same guards as isPolicyRespected, so the dialog appears only in the case where that
        // method could have refused.
        if(this.layoutResId != R.layout.fragment_appintro_forumsauth || AppConfig.isForumLoggedIn()) {
            return;
        }

        String username = ((EditText)activity.findViewById(R.id.appintro_forumsauth_username)).getText().toString();
        String password = ((EditText)activity.findViewById(R.id.appintro_forumsauth_password)).getText().toString();

        if(username.isEmpty()||password.isEmpty()) {
            return;
        }

        // Either choice marks the slide respected: No sets it before advancing to the next slide,
        // and Try again sets it after submitLogin returns, whatever the login outcome, so the next
        // attempt to leave is not blocked again.
        new AlertDialog.Builder(getContext())
                .setTitle("Authentication not complete")
                .setMessage("Authentication is not complete. Would you like to try again?")
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // skip login
                        respected = true;
                        activity.nextSlide();
                    }
                })
                .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.submitLogin();
                        respected = true;
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView body;

        // Each case looks up its views and skips them when missing, so a layout without one of
        // those ids is left unchanged; any other layout id gets no setup.
        switch (layoutResId) {
            case R.layout.fragment_appintro_welcome:
                body = getView().findViewById(R.id.appintro_welcome_body);
                if(body != null) {
                    // Every occurrence of "here" in the current text becomes a link before the
                    // string is parsed as HTML; the movement method makes the link respond to
                    // taps.
                    body.setText(Html.fromHtml(body.getText().toString().replace("here", "<a href=\"https://www.appsite.example/policies.html\">here</a>")));
                    body.setMovementMethod(AppUtils.createLinkHandler(body.getContext()));
                }
                break;
            case R.layout.fragment_appintro_profile:
                Switch anon = getView().findViewById(R.id.appintro_profile_anonymous);
                TextView name = getView().findViewById(R.id.appintro_profile_displayname);
                if(anon != null && name != null) {
                    // The switch and field are set from login state only once: logged out means
                    // anonymous checked and the name field disabled, logged in the reverse.
                    boolean isLoggedIn = AppConfig.isForumLoggedIn();
                    anon.setChecked(!isLoggedIn);
                    name.setEnabled(isLoggedIn);
                    name.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Each change saves the whole current text, so the stored name tracks
                            // the field keystroke by keystroke.
                            AppConfig.setCommentsDisplayName(s.toString());
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                }
                break;
            case R.layout.fragment_appintro_sortorder:
                TabLayout sortTabs = getView().findViewById(R.id.appintro_sortorder_tabs);
                if(sortTabs != null) {
                    // getTabAt(0) assumes the layout defines at least one tab; the first tab is
                    // selected before the listener is attached, so this default selection writes
                    // no preference.
                    sortTabs.setClipToOutline(true);
                    TabLayout.Tab firstTab = sortTabs.getTabAt(0);
                    firstTab.select();
                    sortTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {

                        }

                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            Timber.d("sortOrder tabselected");
                            // Position 0 stores true for newest first; any other tab stores false.
                            AppUtils.setPreferenceBoolean("sort_newest_first", tab.getPosition() == 0);
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {

                        }
                    });
                }
                break;
            case R.layout.fragment_appintro_forumsauth:
                // convert html link to click action
                TextView agreeTOS = getView().findViewById(R.id.appintro_forumsauth_agreeTOS_description);
                if(agreeTOS != null) {
                    // Same link conversion as the welcome slide, applied to the "Terms of Service"
                    // phrase.
                    agreeTOS.setText(Html.fromHtml(agreeTOS.getText().toString().replace("Terms of Service", "<a href=\"https://www.appsite.example/policies.html?p=tos\">Terms of Service</a>")));
                    agreeTOS.setMovementMethod(AppUtils.createLinkHandler(agreeTOS.getContext()));
                }

                String username = AppUtils.getPreferenceString("PREF_FORUM_USERNAME", "");
                // A logged-in user starts respected; a logged-out one is blocked until a dialog
                // button is used or a field is left empty.
                respected = AppConfig.isForumLoggedIn();

                // The alternate description is shown only when a Firebase user exists and the
                // ONE_TIME_AUTH_CONVERTED flag is set.
                if(FirebaseAuth.getInstance().getCurrentUser() != null && AppUtils.getPreferenceBoolean("ONE_TIME_AUTH_CONVERTED", false)) {
                    body = getView().findViewById(R.id.appintro_forumsauth_body);
                    if(body != null) {
                        // update description
                        body.setText(getString(R.string.appintro_fragment_forumsauth_description_convert));
                    }
                }

                // The same two listeners are shared by the username, password and email fields.
                View.OnFocusChangeListener onFocus = AppIntroPageFragment::scrollOnFocus;
                TextView.OnEditorActionListener onAction = AppIntroPageFragment::handleEditorAction;

                // update text fields
                // set user and email field
                AutoCompleteTextView usernameView = getView().findViewById(R.id.appintro_forumsauth_username);
                TextInputEditText passwordField = getView().findViewById(R.id.appintro_forumsauth_password);
                EditText emailView = getView().findViewById(R.id.appintro_forumsauth_email);
                if(usernameView != null) {
                    // A saved username is prefilled; an empty one leaves the field as the layout
                    // defines it.
                    if(!username.isEmpty()) {
                        usernameView.setText(username);
                    }
                    usernameView.setOnFocusChangeListener(onFocus);
                    usernameView.setOnEditorActionListener(onAction);
                }
                if(passwordField != null) {
                    passwordField.setOnFocusChangeListener(onFocus);
                    passwordField.setOnEditorActionListener(onAction);
                }
                if(emailView != null) {
                    emailView.setOnFocusChangeListener(onFocus);
                    emailView.setOnEditorActionListener(onAction);
                }

                ((AppIntroActivity)getActivity()).showAuthError("");

                Switch newAccount = getView().findViewById(R.id.appintro_forumsauth_newaccount);
                if(newAccount != null) {
                    ((AppIntroActivity)getActivity()).changeExistingAccount(newAccount);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutResId, container, false);
    }
}
