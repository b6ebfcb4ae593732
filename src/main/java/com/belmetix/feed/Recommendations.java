/*
 * Shows a recommendations page built from the "affiliate_json" remote config string, an array of
 * rows that each hold title, description, link and thumbnail. loadRecommendations renders the rows
 * as an HTML table in the WebView and records each link's title. The WebViewClient then sends
 * every clicked link to openAffiliateLink, which looks up the title and opens the link through
 * AppUtils. onDestroy cancels the Volley requests tagged with RemoteDbRequests.remoteDbName.
 */
package com.belmetix.feed;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Hashtable;

import org.json.JSONArray;

import timber.log.Timber;

public class Recommendations extends AppCompatActivity {
    WebView webView;
    Hashtable<String,String> affiliateLinks;
    FirebaseAnalytics analytics;

    /**
     * An unknown link is logged and still opened, with an empty name. A known link passes the
     * title stored for it in loadRecommendations.
     */
    void openAffiliateLink(String url) {
        String name = "";

        if (affiliateLinks.containsKey(url)) {
            name = affiliateLinks.get(url);
        } else {
            Timber.e("LinkNotFound: Affiliate link not recognized. %s", url);
        }

        AppUtils.openUrlWithRecommendation(this, url, name);
    }

    /**
     * Empty or malformed JSON, or a row with fewer than four entries, throws. Rows appended before
     * the failure stay in the table, followed by the error text.
     */
    void loadRecommendations() {
        String affLink = FirebaseRemoteConfig.getInstance().getString("affiliate_json");

        StringBuilder html = new StringBuilder();
        html.append("<html><head>");
        html.append("<link rel=\"stylesheet\" href=\"file:///android_asset/postContent.css\" type=\"text/css\" media=\"all\"></head><body class=\"bodyReplacementWithTopMargin\">");

        html.append("<p>The MMM app is free to use so that we can reach the broadest parts of the Mustachian community. " +
                "We earn revenue through affiliate relationships with these companies. We follow a similar policy as Mr. Money Mustache and only recommend products and services we believe in.");
        html.append("<table width=\"100%\">");

        try {
            JSONArray obj = new JSONArray(affLink);
            for (int i=0; i<obj.length(); i++) {
                JSONArray aff = obj.getJSONArray(i);
                final String title = aff.getString(0);
                final String desc = aff.getString(1);
                final String url = aff.getString(2);
                String thumbUrl = aff.getString(3);
                // Known remote thumbnails are replaced by bundled assets
                switch (thumbUrl) {
                    case "https://www.app.example/assets/images/affiliates-worldofhyatt.png":
                        thumbUrl = "img/affiliates_worldofhyatt.png";
                        break;
                    case "https://www.ebates.com/images/referral/2017/ebates-referral-button.png":
                        thumbUrl = "img/affiliates_ebates.png";
                        break;
                }
                // If two rows share a link, the later row's title replaces the earlier one.
                affiliateLinks.put(url, title);

                html.append("<tr><td width=\"20%\" style=\"padding:5px;vertical-align:top;\"><a href=\""+url+"\"><img style=\"margin-top:12px\" width=\"100%\" src=\"" + thumbUrl + "\" /></a></td><td style=\"padding-top:15px;padding-bottom:15px\"><b>"+title+"</b></br>"+
                            desc+"</br><a href=\""+url+"\">"+url+"</a></td></tr>");
            }
        } catch (Exception e) {
            html.append("Error retrieving recommendations.");
            Timber.e("Affiliates_ParseError: %s", e.toString());
        }
        html.append("</table></body>");

        webView.loadDataWithBaseURL("file:///android_asset/", html.toString(), "text/html", "UTF-8", null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommendations);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Created before loadRecommendations fills it and before any click can reach
        // openAffiliateLink.
        affiliateLinks = new Hashtable<>(50);

        // Register analytics for tracking user visits
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "recommendations", "recommendations");

        webView = findViewById(R.id.recommendations_webview);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.tan));
        webView.setBackgroundResource(R.color.tan);

        // The page loads before the client is set. Links only fire on user clicks, which the
        // client set below intercepts.
        loadRecommendations();

        // Start overriding the WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Handle every link through the affiliate handler instead of the WebView
                Timber.w("sent user to link %s", url);
                openAffiliateLink(url);
                // Returning true stops the WebView from navigating, so the list stays on screen.
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancels pending Volley requests carrying the remoteDbName tag when the screen is
        // destroyed.
        VolleyRequestManager.getInstance(getApplicationContext())
                .getRequestQueue(getApplicationContext())
                .cancelAll(RemoteDbRequests.remoteDbName);
        super.onDestroy();
    }
}
