/*
 * Composes and sends a private forum message, using an HTML editor page in a WebView and a
 * JavaScript bridge registered as "Android". On start it may prefill the screen from the intent.
 * REPLY_ID fetches that message and fills the subject, the recipients and a quoted body, while
 * TO_ID fills one recipient from that user's info. Sending takes two steps: sendMessage checks the
 * fields and asks the page to run sendToNative, then the page calls sendToNativeOut with its
 * content and sendContent posts it through ForumApi. On success the activity finishes with
 * RESULT_OK.
 */
package com.belmetix.feed;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;
import java.util.Locale;

import logging.Logger;

public class MessagingEditActivity extends AppCompatActivity {

    private FirebaseAnalytics analytics;
    private EditText recipientField;
    private EditText subjectField;
    private ObservableWebView editorView;
    /**
     * Base64 text to place in the editor. It stays empty for a new message and is filled by the
     * reply fetch, so a page that finishes loading later can still pick it up.
     */
    private String editorContent = "";
    /**
     * Set in onCreate so the anonymous callbacks can show toasts.
     */
    private Context context;

    private class JavascriptBridge {
        Context context;

        JavascriptBridge(Context context) {
            this.context = context;
        }

        /**
         * The content is wrapped in backticks as a JavaScript template literal, so an empty
         * editorContent gives an empty editor.
         */
        private void loadEditorContent() {
            Logger.d("fromJavascript: finishedLoading");
            editorView.evaluateJavascript(String.format("javascript:setEditorText(`%s`)", editorContent), null);
        }

        /**
         * This is called from javascript
         * @param content The string of content from the editor
         */
        @JavascriptInterface
        public void sendToNativeOut(String content) {
            Logger.d("fromJavascript: called from javascript sendToNativeOut");
            sendContent(content);
        }

        @JavascriptInterface
        public void finishedLoading() {
            // Posting moves the work onto the UI thread, which evaluateJavascript needs. This path
            // covers a reply fetch that finished before the page loaded.
            editorView.post(this::loadEditorContent);
        }

        @JavascriptInterface
        public void logOutput(String content) {
            Logger.d("javascript debug output: %s", content);
        }
    }

    /**
     * Returns 0 and does nothing. Because the client below also returns true, every link clicked
     * inside the editor is swallowed.
     */
    int handleUrl(String url) {
        // Links inside the editor are not followed
        return 0;
    }

    /**
     * Sends the editor content as a private message to the entered recipients.
     * @param content The content from the editor
     */
    void sendContent(String content) {
        // Recipients are split on commas only, so "a, b" yields "a" and " b" with the leading
        // space kept.
        ForumApi.sendPrivateMessage(this, subjectField.getText().toString(), content,
            recipientField.getText().toString().split(","),
            new ForumApi.ForumTask.CreateMessageCallback() {
            @Override
            public void onFailure() {
                Toast.makeText(context, "Authentication failure", Toast.LENGTH_SHORT).show();
                Logger.e("You must be authenticated to send a message");
            }

            @Override
            public void onMessageCreated(FlagState state) {
                // A set flag means the server accepted the message.
                if (state.isFlagSet()) {
                    Logger.d("Message was sent");
                    finishActivity(1);
                    // The result must be set before finish() so the launching screen's
                    // onActivityResult sees RESULT_OK.
                    setResult(RESULT_OK, getIntent());
                    finish();
                } else {
                    Logger.d("Message failed %s", state.errorText);
                    String msg = "Message failed to send";
                    // Only this exact server error text gets a friendlier message; any other error
                    // shows the generic one.
                    if (state.errorText.equals("One or more 'to'-recipients could not be found.")) {
                        msg = "Recipient not found";
                    }
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.activity_messaging_edit);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Firebase analytics usage setup
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "messages_edit", "messages_edit");

        recipientField = findViewById(R.id.message_edit_to);
        subjectField = findViewById(R.id.message_edit_subject);
        editorView = findViewById(R.id.message_edit_webview);
        editorView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        editorView.setBackgroundColor(ContextCompat.getColor(this, R.color.tan));
        editorView.setBackgroundResource(R.color.tan);
        editorView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The bridge is added before loadUrl so the editor page can call Android.finishedLoading
        // while it loads.
        editorView.addJavascriptInterface(new JavascriptBridge(this), "Android");

        WebSettings webSettings = editorView.getSettings();
        webSettings.setBuiltInZoomControls(false); //pinch to zoom
        webSettings.setDisplayZoomControls(false); //disable the +/- buttons when doing zooming
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSupportZoom(false);
        // Both the editor page and the bridge depend on JavaScript being enabled.
        webSettings.setJavaScriptEnabled(true);

        // Returning true keeps the WebView on the editor page instead of navigating away.
        editorView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handleUrl(url);
                return true;
            }
        });
        editorView.loadUrl("file:///android_asset/html/SCEditor/sceditor.html");

        // Read the message contents if id exists and use it for sending it to recipient
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // 0 means no reply, so a missing key or a non-positive id skips the fetch.
            int replyId = 0;

            if(extras.containsKey("REPLY_ID"))
                replyId = extras.getInt("REPLY_ID");

            if (replyId > 0) {
                ForumApi.getMessage(this, replyId, true, true, new ForumApi.ForumTask.MessageCallback() {
                    @Override
                    public void onMessage(Message2 message) {
                        if (message != null)
                        {
                            // Insert content field for "to" and set the message title
                            subjectField.setText("Re: "+message.subject);
                            // The recipient list starts with the original sender and then adds the
                            // other recipients, skipping the sender and the current user. For
                            // example, sender A with recipients [A, me, B] gives "A, B".
                            UserInfo author = message.sender;
                            String name = author.name;
                            int userId = author.id;
                            int myId = AppConfig.getForumIdNumber();
                            StringBuilder recipients = new StringBuilder(name);
                            if (message.recipients != null)
                            {
                                for (UserInfo info : message.recipients)
                                {
                                    // We already have the sender captured, remove yourself
                                    if (userId == info.id || myId == info.id)
                                        continue;
                                    recipients.append(", ").append(info.name);
                                }
                            }
                            recipientField.setText(recipients.toString());
                            // Only the first 17 characters are parsed, which matches the length of
                            // yyyyMMdd'T'HH:mm:ss (8 + 1 + 8).
                            Date timestamp = AppUtils.parseDate(message.sentDate.substring(0, 17),
                                    "yyyyMMdd'T'HH:mm:ss");

                            Logger.d("%s", message.textBody);
                            // Escape HTML-entities
                            StringBuilder sb = new StringBuilder();
                            // '<' and '>' are escaped, and any code point above 126 goes through
                            // Html.escapeHtml while plain ASCII is kept, so the quoted body cannot
                            // add markup to the editor.
                            for (int j = 0, len = message.textBody.length(); j < len; j++) {
                                int cp = message.textBody.codePointAt(j); // Using `codePointAt`, rather than `charAt`
                                if (cp == '<') {
                                    sb.append("&lt;");
                                } else if (cp == '>') {
                                    sb.append("&gt;");
                                } else if (cp > 126) {
                                    sb.append(Html.escapeHtml(new StringBuilder().appendCodePoint(cp).toString()));
                                } else {
                                    sb.appendCodePoint(cp);
                                }
                            }
                            // The body is wrapped in a blockquote carrying the author, a profile
                            // link and the send time in Unix seconds (12,345 ms becomes 12). The
                            // result is base64-encoded so it can sit inside a JavaScript string
                            // literal without quoting trouble.
                            editorContent = AppUtils.base64Encode(String.format(Locale.US,
                                    "<blockquote author=%s link=action=profile;u=%d date=%d>%s</blockquote>",
                                    message.sender.name, message.sender.id, timestamp.getTime() / 1000L, sb.toString()));
                            Logger.d("javascript:setEditorText('%s')", editorContent);
                            // This call covers a page that is already loaded. If the page is not
                            // loaded yet, editorContent set above is applied later by
                            // finishedLoading.
                            editorView.evaluateJavascript(String.format("javascript:setEditorText('%s')", editorContent), null);
                        } else {
                            Toast.makeText(context, "Message retrieval failed", Toast.LENGTH_SHORT).show();
                            Logger.e("Message retrieval failed");
                        }
                    }

                    @Override
                    public void onFailure() {
                        Logger.e("Authentication required");
                    }
                });
            }

            // TO_ID may carry a "FORUM_" prefix, which is stripped before parsing, so "FORUM_42"
            // becomes 42.
            String toId = "";

            if(extras.containsKey("TO_ID"))
                toId = extras.getString("TO_ID");

            // The default target type is forum user
            if (toId == null || toId.isEmpty()) {
                // replyId is reused here as the target user id, overwriting the reply id used
                // above.
                replyId = 0;
            } else {
                replyId = Integer.parseInt(toId.replace("FORUM_", ""));
            }

            // This runs independently of the reply fetch, so when both extras are present the
            // callback that finishes last sets the recipient field.
            if (replyId > 0) {
                ForumApi.getUserInfoById(this, replyId, new ForumApi.ForumTask.UserInfoCallback() {
                    @Override
                    public void onUserInfo(ArticleEntry user) {
                        // Fill in the recipient
                        recipientField.setText(user.displayName);
                    }

                    @Override
                    public void onFailure() {
                        Logger.e("Failed to retrieve user info");
                    }
                });
            }
        }
    }

    /**
     * The send button in the top right of the activity is tied here to initiate the send
     * by calling into JavaScript and executing a function that will call back into native
     * with the results so that notification of success versus failure can be found.
     * @param view The button being clicked
     */
    public void sendMessage(View view) {
        Logger.d("clicked sendMessage");
        AppUtils.hideKeyboard(view);
        // The subject is checked before the recipients, so if both are empty only the subject
        // toast shows. The editor body is not checked here because it only arrives later through
        // sendToNativeOut.
        if (subjectField.getText().toString().isEmpty()) {
            Toast.makeText(this, "Subject cannot be empty", Toast.LENGTH_SHORT).show();
        } else if (recipientField.getText().toString().isEmpty()) {
            Toast.makeText(this, "Recipient is required", Toast.LENGTH_SHORT).show();
        } else {
            Logger.d("getting content from webview");
            // No result callback is needed because the page returns its content through the
            // bridge.
            editorView.evaluateJavascript("javascript:sendToNative();", null);
        }
    }
}
