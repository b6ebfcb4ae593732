/*
 * Hosts a toolbar, a tab strip and a swipeable pager whose pages are WebViews showing bundled
 * HTML. The launching intent's ActivityType string is the toolbar title and picks the adapter's
 * tab-title row. It is also stored in each page fragment's arguments. Joined with the page index,
 * it chooses both the HTML asset and the analytics event logged on page selection. Only "About"
 * matches those switches, so another value still gets three tabs but blank pages and no per-page
 * events. The page-change listener added in onCreate is removed in onDestroy.
 */
package com.belmetix.feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

public class TabbedActivity extends AppCompatActivity {

    private String activityType;
    private ViewPager pager;
    private FirebaseAnalytics analytics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed);
        Intent i = getIntent();
        activityType = i.getStringExtra("ActivityType");
        analytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        getSupportActionBar().setTitle(activityType);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), activityType);

        // Set up the ViewPager with the sections adapter.
        pager = findViewById(R.id.about_container);
        pager.setAdapter(sectionsPagerAdapter);
        // Logs the page 0 event once at creation, whatever activityType is. The listener below
        // handles later page selections.
        analytics.logEvent("about_mmm",new Bundle());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int position) {
                // The key is activityType plus the page index. For example, "About" at position 1
                // gives "About_1", which logs about_developers. A key that matches no case logs
                // nothing.
                String s = activityType+"_"+String.valueOf(position);
                switch(s) {
                    case "About_0":
                        analytics.logEvent("about_mmm",new Bundle());
                        break;
                    case "About_1":
                        analytics.logEvent("about_developers",new Bundle());
                        break;
                    case "About_2":
                        analytics.logEvent("about_app",new Bundle());
                        break;
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        TabLayout tabLayout = findViewById(R.id.tabs);
        // Tab labels come from the adapter's getPageTitle, and tapping a tab moves the pager.
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    public void onDestroy() {
        // Drops the anonymous listener, which refers back to this activity, before teardown.
        if (pager != null) {
            pager.clearOnPageChangeListeners();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the toolbar shows no menu items.
        return true;
    }

    /**
     * A fragment showing one about page from the bundled HTML assets in a WebView.
     */
    public static class AboutPageFragment extends Fragment {

        /**
         * The framework needs this empty constructor to recreate the fragment. Page state travels
         * only in the arguments bundle that newInstance sets.
         */
        public AboutPageFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static AboutPageFragment newInstance(int sectionNumber,String activityType) {
            AboutPageFragment fragment = new AboutPageFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            args.putString("activityType",activityType);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_tabbedactivity, container, false);
            String asset = "";
            // Requires the arguments set by newInstance.
            int sno = getArguments().getInt("section_number");

            // For example, "About_2" selects about_app.html. A key with no match leaves asset
            // empty, so the check below skips loading and the WebView stays blank.
            String s = getArguments().getString("activityType")+"_"+String.valueOf(sno);
            switch(s) {
                case "About_0":
                    asset = "about_mmm.html";
                    break;
                case "About_1":
                    asset = "about_developers.html";
                    break;
                case "About_2":
                    asset = "about_app.html";
                    break;

            }
            WebView w = rootView.findViewById(R.id.fragment_tabbedactivity_webview);
            w.setLayerType(WebView.LAYER_TYPE_HARDWARE,null);
            w.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tan));
            w.setBackgroundResource(R.color.tan);
            // Catches link taps inside the local pages and hands each URL to AppUtils. Returning
            // true stops the WebView from navigating itself.
            w.setWebViewClient(new WebViewClient() {
                //For link clicks
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    openUrl(url);
                    return true;
                }
            });
            if(!asset.equals("")) {
                // Assets resolve under the app's assets/html folder.
                w.loadUrl("file:///android_asset/html/" + asset);
            }
            return rootView;
        }

        int openUrl(String url) {
            AppUtils.openUrl(this.getContext(), url);
            return 0;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Row index into sectionTitles. It stays at its default of 0 unless set, and "About" also
         * sets 0, so any non-null type uses the single row.
         */
        private int selectedIndex;
        private String activityType;

        /**
         * One row of tab titles per activity type. The row's length is the page count.
         */
        private String[][] sectionTitles = {{"MMM", "Developers", "App"}};

        private SectionsPagerAdapter(FragmentManager fm,String activityType) {
            super(fm);
            this.activityType = activityType;
            switch(activityType) {
                case "About":
                    this.selectedIndex = 0;
                    break;
            }
        }

        @Override
        public int getCount() {
            // Gives three pages for the only row.
            return sectionTitles[this.selectedIndex].length;
        }

        @Override
        public Fragment getItem(int position) {
            // The pager position doubles as the section number that picks the asset.
            // FragmentPagerAdapter calls this only when no fragment exists yet for that position.
            return AboutPageFragment.newInstance(position,this.activityType);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions 0, 1 and 2 give MMM, Developers and App, matching the asset and event
            // order.
            return sectionTitles[this.selectedIndex][position];
        }
    }
}
