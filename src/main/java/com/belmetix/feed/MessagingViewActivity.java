/*
 * Shows one private message read-only. The id comes from the MESSAGE_ID extra, ForumApi.getMessage
 * fetches the message, and the callback fills the header text views and renders the body as an
 * HTML page in a WebView. Forum quote and url tags in the body become HTML blockquotes and links
 * inside a fixed style sheet. The toolbar offers reporting, which after a confirm dialog records
 * the message locally and opens the forum's report page, and replyMessage opens the editor with
 * this message as REPLY_ID. messageId is the state these paths share.
 */
package com.belmetix.feed;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.Logger;

public class MessagingViewActivity extends AppCompatActivity {

    /**
     * Stays 0 unless onCreate reads a positive id. Reply and report read it later.
     */
    private int messageId = 0;
    private FirebaseAnalytics analytics;
    private ObservableWebView webView;
    private AdBannerController adBanner;
    private TextView fromView;
    private TextView toView;
    private TextView subjectView;
    private TextView dateView;

    /**
     * Every link tapped in the message body goes to AppUtils.openUrl instead of navigating the
     * WebView. The return value is not used.
     */
    int handleUrl(String url) {
        AppUtils.openUrl(this, url);
        return 0;
    }

    /**
     * Saves the report in ReportedItems as a JSON string with type 1 and the id written as a
     * string, then opens the report page for the same id. Locale.US keeps the digits ASCII.
     */
    private void reportMessage() {
        ReportedItems.add(this, String.format(Locale.US,
                "{\"type\":1,\"id\":\"%d\",\"extra\":\"\"}", messageId));
        String url = String.format(Locale.US,
                "https://forum.example/pm/?sa=report;l=-1;pmsg=%d", messageId);
        AppUtils.openUrl(this, url);
    }

    /**
     * Yes goes to onReportConfirmed and No only cancels, so nothing is reported unless the user
     * confirms.
     */
    private void showReportDialog() {

        new AlertDialog.Builder(this)
                .setTitle("Report Message to Moderators")
                .setMessage("If this message violates the Terms of Service you can report " +
                        "it to moderators on the Example Boards. Do you want to be transferred" +
                        " to the forums to report this message?")
                .setPositiveButton("Yes", this::onReportConfirmed)
                .setNegativeButton("No", MessagingViewActivity::onReportCancelled)
                .create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_messaging_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Firebase analytics usage setup
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "messages_view", "messages_edit");

        toView = findViewById(R.id.message_view_to);
        subjectView = findViewById(R.id.message_view_subject);
        fromView = findViewById(R.id.message_view_from);
        dateView = findViewById(R.id.message_view_date);
        webView = findViewById(R.id.message_view_webview);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.tan));
        webView.setBackgroundResource(R.color.tan);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(false); //pinch to zoom
        webSettings.setDisplayZoomControls(false); //disable the +/- buttons when doing zooming
        webSettings.setLoadWithOverviewMode(false);
        // JavaScript stays at its default of off, so the generated page shows only static HTML and
        // links.
        webSettings.setSupportZoom(false);

        // Initialize the admob ad widget for the details view
        RelativeLayout bannerRl = findViewById(R.id.message_view_bottom_banner_ad_layout);
        // Follows the same supporter rule as the inbox: no banner, and adBanner stays null.
        if (AppConfig.isSupporter()) {
            bannerRl.setVisibility(View.GONE);
        } else {
            adBanner = new AdBannerController();
            adBanner.start(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", bannerRl, "");
        }

        // Returning true keeps taps inside the message from replacing the rendered page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handleUrl(url);
                return true;
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing key leaves messageId at 0, which skips the fetch.
            if (extras.containsKey("MESSAGE_ID"))
                messageId = extras.getInt("MESSAGE_ID");

            if (messageId > 0) {
                ForumApi.getMessage(this, messageId, true, true, new ForumApi.ForumTask.MessageCallback() {
                    @Override
                    public void onMessage(Message2 message) {
                        // Insert topic and message content to create an HTML document
                        subjectView.setText(message.subject);
                        fromView.setText(message.sender.name);
                        // Names are joined with ", " by putting the separator before every name
                        // but the first, so [A, B] gives "A, B". With no recipients the line is
                        // empty.
                        String recipients = "";
                        if (message.recipients != null)
                        {
                            String separator = "";
                            for (UserInfo info : message.recipients)
                            {
                                recipients += separator + info.name;
                                separator = ", ";
                            }
                        }
                        toView.setText(recipients);
                        // Makes the same 17-character cut as the editor, matching
                        // yyyyMMdd'T'HH:mm:ss.
                        Date timestamp = AppUtils.parseDate(message.sentDate.substring(0, 17),
                                "yyyyMMdd'T'HH:mm:ss");
                        dateView.setText(AppUtils.formatShortDate(timestamp));
                        // Matches an opening quote tag with author, link and date attributes whose
                        // values contain no spaces or ']'. Group 1 is the author and group 2 is
                        // the date.
                        Pattern p = Pattern.compile("\\[quote author=([^\\s\\]]*?) link=[^\\s\\]]*? date=([^\\s\\]]*?)\\]");
                        // Angle brackets are escaped before any tag conversion, so only the HTML
                        // built below from forum tags can become markup.
                        String body = message.textBody.replace("<", "&lt;").replace(">", "&gt;");
                        Matcher m = p.matcher(body);
                        StringBuffer sb = new StringBuffer();
                        while (m.find()) {
                            String timestampStr = m.group(2);
                            // A purely numeric date is read as Unix seconds and multiplied by 1000
                            // for Date, so "1000" becomes 1,000,000 ms. Any other value drops the
                            // date from the heading, and $1 in the replacement inserts the author.
                            if (timestampStr != null && timestampStr.matches("\\d+")) {
                                long time = Long.parseLong(timestampStr) * 1000L;
                                m.appendReplacement(sb, "<br/>Quote from $1 on " + AppUtils.formatShortDate(new Date(time)) + "<blockquote>");
                            } else {
                                m.appendReplacement(sb, "<br/>Quote from $1<blockquote>");
                            }
                        }
                        // appendTail copies the text after the last match, or the whole body when
                        // nothing matched.
                        m.appendTail(sb);
                        String embed = sb.toString();

                        // Bare quote tags and all closing tags become blockquote tags after the
                        // attributed headers are inserted.
                        embed = embed.replaceAll("\\[quote\\]", "<blockquote>");
                        embed = embed.replaceAll("\\[/quote\\]", "</blockquote>");
                        // Labelled links are converted first, then the bare url form uses the
                        // address as its own text. Lazy matching keeps several links on one line
                        // apart, and since '.' does not match newlines, a link text that spans
                        // lines stays unconverted.
                        embed = embed.replaceAll("\\[url=([^\\s\\]]*?)\\](.*?)\\[/url\\]", "<a href=\"$1\">$2</a>");
                        embed = embed.replaceAll("\\[url\\](.*?)\\[/url\\]", "<a href=\"$1\">$1</a>");

                        // Escape HTML-entities
                        StringBuilder html = new StringBuilder();
                        html.append("<html>\n" + "<head>\n" +
                                "    <meta name='viewport' content='width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no'>\n" +
                                "<style>\n" + "    body {\n" +
                                "        border : 0px;\n" + "        width : 95%;\n" +
                                "        height : 100%;\n" +
                                "        padding-top : 4px;\n" +
                                "        padding-left: 8px;\n" +
                                "        padding-right:8px;\n" +
                                "        padding-bottom:4px;\n" +
                                "        margin: 0px;\n" +
                                "        background-color:#586D36;\n" + "    }" +
                                ".content {background-color:white;width:100%;height:97%;padding:3px;}" +
                                "blockquote {\n" +
                                "  font-family: 'Times New Roman', serif;\n" +
                                "  font-size: 16px;\n" +
                                "  font-weight: 100;\n" +
                                "  padding: 3px;\n" +
                                "  padding-left:20px;\n" +
                                "  padding-right:10px;\n" +
                                "  border: 1px solid white;\n" +
                                "  margin: 2px;\n" +
                                "  background-color: #ede9c0;\n" +
                                "}\n" +
                                "blockquote:before {\n" +
                                "      content: '\\201C';\n" +
                                "      font-size : 3em;\n" +
                                "      margin-left:-0.5em;\n" +
                                "      margin-top:-0.4em;\n" +
                                "      font-family: 'Times New Roman';\n" +
                                "      color: #42241e;\n" +
                                "      position: absolute;\n" +
                                "   }\n" +
                                "blockquote:after {\n" +
                                "  content: '\\201D';\n" +
                                "        font-size : 3em;\n" +
                                "  font-family: 'Times New Roman';\n" +
                                "  color: #42241e;\n" +
                                "  float:right;\n" +
                                "      position: relative;\n" +
                                "      top:-15px;\n" +
                                "      right:-14px;\n" +
                                "}\n" +
                                "\n" +
                                "blockquote > blockquote:before {\n" +
                                "      content: '';\n" +
                                "      font-size : 3em;\n" +
                                "      margin-left:-0.5em;\n" +
                                "      margin-top:-0.4em;\n" +
                                "      font-family: 'Times New Roman';\n" +
                                "      color: #42241e;\n" +
                                "      position: absolute;\n" +
                                "   }\n" +
                                "blockquote > blockquote:after {\n" +
                                "  content: '';\n" +
                                "        font-size : 3em;\n" +
                                "  font-family: 'Times New Roman';\n" +
                                "  color: #42241e;\n" +
                                "  float:right;\n" +
                                "      position: relative;\n" +
                                "      top:-0.4em;\n" +
                                "}" +
                                "   </style>\n" +
                                "</head>\n" +
                                "<body>" +
                                "<div id=content class=content>");

                        // Every code point above 126 goes through Html.escapeHtml, so the page
                        // body stays ASCII.
                        for (int i = 0, len = embed.length(); i < len; i++) {
                            int cp = embed.codePointAt(i); // Using `codePointAt`, rather than `charAt`
                            if (cp > 126) {
                                html.append(Html.escapeHtml(new StringBuilder().appendCodePoint(cp).toString()));
                            } else {
                                html.appendCodePoint(cp);
                            }
                        }
                        html.append("</div></body></html>");

                        // The page is loaded as inline data with a null base URL, since its style
                        // sheet is inline too.
                        webView.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
                    }

                    @Override
                    public void onFailure() {
                        Logger.e("Authentication required");
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.messaging_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.message_view_flag_for_moderation) {
            showReportDialog();
        }

        return true;
    }

    public void replyMessage(View view) {
        // 0 means no valid id arrived, so a toast is shown instead of opening an empty reply.
        if (messageId > 0) {
            // Navigate to the details panel using an Intent
            Intent intent = new Intent(this, MessagingEditActivity.class);
            intent.putExtra("REPLY_ID", messageId);
            startActivityForResult(intent, 1);
        } else {
            Toast.makeText(this, "Invalid message ID", Toast.LENGTH_SHORT).show();
        }
    }

    private void onReportConfirmed(DialogInterface dialog, int which) {
        reportMessage();
    }

    /**
     * Static because it only touches the dialog it is given.
     */
    private static void onReportCancelled(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
