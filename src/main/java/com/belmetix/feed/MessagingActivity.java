/*
 * Shows the signed-in user's private message inbox as a list, with an optional ad banner and a
 * decorative background image. Each resume fetches the inbox again through ForumApi.getInbox,
 * hands the messages to the shared adapter, and then lets updateEmptyState decide whether the
 * no-content card shows. Row clicks carry the message id in the view's tag and open either the
 * viewer or the reply editor, and the toolbar action opens the editor with no id. onCreate must
 * run first because the inbox callback uses the adapter and progress bar it sets up.
 */
package com.belmetix.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import logging.Logger;

public class MessagingActivity extends AppCompatActivity {

    private FirebaseAnalytics analytics;
    private ProgressBar progressBar;
    private AdBannerController adBanner;
    private RecyclerView recyclerView;
    private MessageAdapter adapter;

    /**
     * Bound from the layout to a row's background. The tag is cast to int, so it must hold an
     * Integer message id, and a missing or non-positive tag is ignored.
     */
    public void clickMessage(View v) {
        if (v.getTag() != null && (int)v.getTag() > 0) {
            Logger.d("clicked message background %d", (int)v.getTag());
            openMessageView((int)v.getTag());
        }
    }

    /**
     * Follows the same tag rule as clickMessage, but opens the editor as a reply to that message.
     */
    public void clickReplyIcon(View v) {
        if (v.getTag() != null && (int)v.getTag() > 0) {
            Logger.d("clicked reply message %d", (int)v.getTag());
            openReplyEditor((int)v.getTag());
        }
    }

    /**
     * A contentId of 0 means a new message, so REPLY_ID is left out and the editor starts empty. A
     * positive id is passed on so the editor can load and quote the original.
     */
    void openReplyEditor(int contentId) {
        // Navigate to the details panel using an Intent
        Intent intent = new Intent(this, MessagingEditActivity.class);
        if (contentId > 0)
            intent.putExtra("REPLY_ID", contentId);
        // onActivityResult matches this request code to show the sent toast.
        startActivityForResult(intent, 1);
    }

    /**
     * Unlike openReplyEditor, a non-positive id is rejected here because the viewer has nothing to
     * show without one.
     */
    void openMessageView(int contentId) {
        if (contentId > 0) {
            // Navigate to the details panel using an Intent
            Intent intent = new Intent(this, MessagingViewActivity.class);
            intent.putExtra("MESSAGE_ID", contentId);
            startActivityForResult(intent, 1);
        } else {
            Logger.e("No message id provided to open for viewing");
        }
    }

    /**
     * An empty message means "no error". If the adapter already has rows, the card is hidden and
     * the progress bar is left alone. With no rows, the text falls back to the none-message
     * resource. A non-empty message, such as "Authentication failed", is shown as given, and the
     * progress bar is removed.
     */
    void updateEmptyState(String message) {
        TextView textView = findViewById(R.id.messages_nocontent_message);
        CardView noContentCard = findViewById(R.id.messages_nocontent_cardview);
        if (message.isEmpty() && adapter.getItemCount() > 0) {
            // INVISIBLE keeps the card's space in the layout, whereas GONE would collapse it.
            noContentCard.setVisibility(View.INVISIBLE);
            return;
        }
        if (message.isEmpty()) {
            message = getResources().getString(R.string.nocontent_messages_none);
        }
        progressBar.setVisibility(View.GONE);
        noContentCard.setVisibility(View.VISIBLE);
        textView.setText(message);
    }

    /**
     * The 1 here needs to match startActivityForResult(intent, 1); above
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Only RESULT_OK, which the editor sets after a successful send, produces the toast,
            // so a cancelled return is silent.
            if (resultCode == RESULT_OK) {
                Toast.makeText(MessagingActivity.this, "Message sent", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "messages", "messages");

        recyclerView = findViewById(R.id.recyclerview_messages);
        // The adapter starts with an empty array so the list is valid before the first fetch in
        // onResume fills it.
        adapter = new MessageAdapter(Glide.with(this), new Message2[0]);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Initialize the admob ad widget for the messages view unless the user is a supporter
        RelativeLayout bannerRl = findViewById(R.id.messages_bottom_banner_ad_layout);
        // GONE removes the banner's space entirely, and adBanner stays null for supporters.
        if (AppConfig.isSupporter()) {
            bannerRl.setVisibility(View.GONE);
        } else {
            adBanner = new AdBannerController();
            adBanner.start(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", bannerRl, "");
        }

        // Initialize a member variable for the progress bar so it can be hidden when the fetch task is complete
        progressBar = findViewById(R.id.activity_messaging_progress_bar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.messaging, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.new_message) {
            openNewMessage();
        }

        // Returns true even for items it does not handle, so every selection counts as consumed.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // release the background image request
        Glide.with(this).clear((View) findViewById(R.id.activity_messaging_background));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Users who are anonymous or not logged in get an explanatory card instead of a network
        // call.
        if (AppConfig.isForumLoggedIn() && !AppConfig.isAnonymousUser()) {
            // Kept as a local so the anonymous callback can pass the activity to AppUtils as a
            // Context.
            Context activity = this;
            ForumApi.getInbox(this, new ForumApi.ForumTask.MessageBoxCallback() {
                @Override
                public void onMessageBox(SectionGroup sectionGroup) {
                    Logger.d("retrieved %d messages", sectionGroup.messages.size());
                    adapter.updateItems(sectionGroup.messages.toArray(new Message2[0]), true);

                    progressBar.setVisibility(View.GONE);
                    AppUtils.handleForumMessages(activity, sectionGroup, true);
                    // An empty string lets updateEmptyState hide the card when messages arrived,
                    // or show the none message when the inbox is empty.
                    updateEmptyState("");
                }

                @Override
                public void onFailure() {
                    Logger.logWarning("Failed auth when attempting to get box");
                    // The non-empty text makes updateEmptyState hide the progress bar, which the
                    // success path hides directly.
                    updateEmptyState("Authentication failed");
                }
            });
        } else {
            updateEmptyState(getResources().getString(R.string.appintro_fragment_forumsauth_description));
        }
        ImageView back = findViewById(R.id.activity_messaging_background);
        // The image is decoded at half size in RGB_565 and its source data is disk-cached, which
        // keeps memory low for a purely decorative picture.
        RequestOptions requestoptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .sizeMultiplier(0.5f)
                .format(DecodeFormat.PREFER_RGB_565);
        Glide.with(this).load(R.drawable.wood_small_3).apply(requestoptions).into(back);
    }

    void openNewMessage() {
        // Zero tells openReplyEditor to start a blank message.
        openReplyEditor(0);
    }
}
