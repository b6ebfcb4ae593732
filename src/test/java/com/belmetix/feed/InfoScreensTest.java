/*
 * Opens the informational screens from the main drawer and checks what each button or link starts.
 * This covers the support screen's rating, sharing, recommendations and subscription buttons, the
 * recommendations page loaded into a WebView with its tracked outbound links, and the about
 * screen's three tabbed pages. Each screen is built from the intent the drawer started, read back
 * from the Robolectric shadow.
 */
package com.belmetix.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /**
     * Set by fromDrawer; the tests use only the intent it started.
     */
    private MainActivity main;

    private Intent fromDrawer(int navId) throws Exception {
        Host.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavItemSelected(navId, false);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void theSupportScreenRatesSharesRecommendsAndOffersTheSubscription() throws Exception {
        Support support = Robolectric.buildActivity(Support.class, fromDrawer(R.id.nav_support)).setup().get();
        assertTrue(((android.widget.TextView) support.findViewById(R.id.support_textview)).getText().length() > 0);
        // A plain View is passed as the clicked view; the tests check only the intents that follow
        // each handler.
        View button = new View(support);
        support.RateUsBttnOnClick(button);
        // Rating opens the store's details page through a market URI.
        assertTrue(shadowOf(support).getNextStartedActivity().getDataString().startsWith("market://details?id="));
        support.ShareAppBttnOnClick(button);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(support).getNextStartedActivity().getAction());
        support.RecommendationsBttnOnClick(button);
        assertEquals(Recommendations.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());
        support.BecomeSupporterBttnOnClick(button);
        assertEquals(SupporterDialog.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recommendationsListTheAffiliatesAndOpenThemWithTracking() throws Exception {
        Recommendations page = Robolectric.buildActivity(Recommendations.class, fromDrawer(R.id.nav_recommendations)).setup().get();
        WebView web = page.findViewById(R.id.recommendations_webview);
        // The page HTML is handed over with loadDataWithBaseURL, so the check reads the data of
        // that last call.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<b>Personal Capital</b>"));
        assertTrue(html.contains("img/affiliates_ebates.png"));
        // Calling the client's override directly acts as a tap on a link in the page. The screen
        // opens the link in another activity with tracking parameters appended.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://g.co/fi/r/REFERRAL_LINK_3");
        String opened = shadowOf(page).getNextStartedActivity().getDataString();
        assertTrue(opened, opened.startsWith("https://g.co/fi/r/REFERRAL_LINK_3?utm_source="));
    }

    @Test
    public void aboutHasThreeTabsWithTheirPages() throws Exception {
        TabbedActivity about = Robolectric.buildActivity(TabbedActivity.class, fromDrawer(R.id.nav_about)).setup().get();
        ViewPager pager = about.findViewById(R.id.about_container);
        assertEquals(3, pager.getAdapter().getCount());
        String[] pages = {"about_mmm.html", "about_developers.html", "about_app.html"};
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i);
            // Each tab is selected and the looper idled, so the tab's fragment is created and its
            // page loaded.
            shadowOf(Looper.getMainLooper()).idle();
            // The pager may hold neighbouring pages too, so the WebView is found by the URL it
            // loaded rather than by position.
            WebView web = findWebView(pager, "file:///android_asset/html/" + pages[i]);
            assertTrue(pages[i], web != null);
        }
    }

    private static WebView findWebView(View view, String url) {
        // A WebView counts only if its last loaded URL is the one asked for. Otherwise the search
        // goes depth first through the child views and returns null when none matches.
        if (view instanceof WebView && url.equals(shadowOf((WebView) view).getLastLoadedUrl())) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i), url);
                if (found != null) return found;
            }
        }
        return null;
    }
}
