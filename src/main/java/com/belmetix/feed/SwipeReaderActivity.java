/*
 * Hosts a swipeable reader for feed posts, with a bottom sheet of comments, a comment composer and
 * an optional text-to-speech player backed by a bound service. onCreate picks the post to show,
 * builds the pager, and wires the sheet, ads, media callback, sentence cursor and service
 * connection; every page change goes through loadPostAt into loadPostDetails, which refreshes
 * history, comments, result intent and sheet icons. Two lists record navigation: postHistory for
 * posts reached by swiping and webHistory for pages followed inside a post, and onBackPressed
 * unwinds webHistory first, then postHistory. Speech text is read from the visible WebView, split
 * into sentences held in static fields, and fed to the service through an anonymous RowCursor that
 * moves a shared sentence index.
 */
package com.belmetix.feed;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.request.target.SimpleTarget;

import timber.log.Timber;

public class SwipeReaderActivity extends AppCompatActivity {

    /**
     * Firebase Analytics instance set in onCreate; each user action logs an event with the post
     * id, feed id and title in a Bundle.
     */
    FirebaseAnalytics analytics;

    /**
     * Pager index of the page last shown; -1 means not yet known, and onCreate replaces it with
     * the first shown page unless a saved state supplied one.
     */
    private int lastPosition = -1;
    /**
     * Cap on the combined size of postHistory and webHistory, enforced one entry at a time by
     * trimHistory.
     */
    private int maxHistorySize = 20;

    // Shared Vars
    private RssPost currentPost;
    /**
     * The activity itself, kept so anonymous callbacks and listeners can reach a Context.
     */
    private Context context;
    /**
     * Posts reached by swiping, oldest first; the last entry is the post on screen, and
     * onBackPressed pops it to go back one post.
     */
    private ArrayList<RssPost> postHistory;
    /**
     * Pages followed inside the current post, each with the scroll offsets to restore; when not
     * empty, its first entry is the post the user started from.
     */
    private ArrayList<RssPostRef> webHistory;
    /**
     * Set from the launching intent; a post opened from a notification ends with the default back
     * behaviour instead of finish with a result.
     */
    private boolean fromNotification;
    /**
     * Drives the banner in the comments sheet; its height is also added to the sheet's peek
     * height.
     */
    private AdBannerController adBannerController;
    /**
     * Row of player buttons shown above the pager while listen mode is on.
     */
    private View listenControls;
    /**
     * Receives playback state changes from the speech service and swaps the play and pause icon.
     */
    private MediaControllerCompat.Callback mediaCallback;
    /**
     * Sentence cursor handed to the speech service; it reads and moves the static sentence fields
     * below.
     */
    protected RowCursor ttsTextProvider;
    /**
     * Binding to the speech service; built once in onCreate and dropped in onDestroy when the
     * activity finishes.
     */
    protected ServiceConnection ttsConnection;
    /**
     * Set and cleared from the service connection callbacks, and null while no service is
     * connected, so every use checks for null first.
     */
    private volatile TtsService ttsService;
    /**
     * True from the moment bindService is called, before the connection reports back;
     * unbindTtsService and onDestroy check it before unbinding.
     */
    private Boolean ttsBound = false;
    /**
     * Static, so it outlives a recreated activity; onResume reopens the player when it is true,
     * and it stays null until the player is first opened or hidden.
     */
    private static Boolean listenModeActive;
    /**
     * Index into ttsSentences of the sentence being spoken; static and shared with the sentence
     * cursor.
     */
    private static int currentSentenceIndex;
    /**
     * Sentences of the current post for speech, or null when they must be read again from the
     * page; static like the index.
     */
    private static String[] ttsSentences;
    
    // BottomSheet and Comments Vars
    private View commentsSheet;
    /**
     * Behavior of the comments sheet, used to read and force its expanded or collapsed state.
     */
    private BottomSheetBehavior bottomSheet;
    /**
     * Adapter of the comments list; its postKey tells which post the shown comments belong to.
     */
    private CommentsAdapter commentsAdapter;
    private RecyclerView commentsList;
    /**
     * Shows the comment count, "*" when comments are not shown for the feed, or the offline text,
     * which expandCollapseBottomSheet compares against to detect the offline look.
     */
    private TextView commentsTitle;
    /**
     * Null until onCreateOptionsMenu runs; updateSubscribeMenuItem does nothing before then.
     */
    private Menu optionsMenu;

    // View Pager vars
    PostPagerAdapter pagerAdapter;
    /**
     * Pager of post fragments; selecting a page triggers the listener set in onCreate.
     */
    ViewPager viewPager;

    /**
     * Recomputes the peek height on each layout pass of the bottom bar. A bar under 10 pixels is
     * treated as not yet measured and 141 is used instead; the banner height is then added, so a
     * 120 pixel bar with a 50 pixel banner gives a peek of 170.
     */
    private void updatePeekHeight(LinearLayout bottomBar) {
        int peekHeight = bottomBar.getHeight();
        if (peekHeight < 10) { peekHeight = 141; }
        peekHeight = peekHeight + adBannerController.getAdHeight();
        Timber.d("Peek height now set to %d with adHeight %d", peekHeight, adBannerController.getAdHeight());
        bottomSheet.setPeekHeight(peekHeight);
    }

    /**
     * Runs on the dialog's Yes button: subscribes to the current post's feed, makes that feed
     * visible, then refreshes the subscribe menu item for the new state.
     */
    private void onSubscribeConfirmed(DialogInterface dialog, int which) {
        FeedManager.subscribeToFeedById(this, currentPost.getFeedId());
        FeedManager.setFeedVisibility(this, currentPost.getFeedId(), true);
        updateSubscribeMenuItem();
    }

    /**
     * The No button has no listener, so it only dismisses the dialog.
     */
    private void showSubscribeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Subscribe to Blog")
                .setMessage("Would you like to subscribe to this blog?")
                .setNegativeButton("No", null)
                .setPositiveButton("Yes",
                        (dialog, which) -> onSubscribeConfirmed(dialog, which));

        builder.create()
                .show();
    }

    /**
     * Fills the composer header with the saved display name, website and avatar, but only when the
     * user is signed in to the forum; otherwise the views keep whatever they showed before. An
     * empty website is shown as a hint text rather than left blank.
     */
    private void updateCommentInputView() {
        if (AppConfig.isForumLoggedIn()) {
            TextView displayName = findViewById(R.id.comment_input_displayname);
            TextView displayWebsite = findViewById(R.id.comment_input_website);

            String website = AppConfig.getCommentsDisplayWebsite();
            if (website.equals("")) { website = "(Optional website)"; }
            displayName.setText(AppConfig.getCommentsDisplayName());
            displayWebsite.setText(website);

            // Avatar is decoded as RGB 565 at 0.8 of its size, trading colour depth and resolution
            // for memory in a small image.
            RequestOptions options = new RequestOptions()
                    .format(DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .sizeMultiplier(.8f);
            Glide.with(this)
                .load(AppUtils.getGravatarUrl(this, AppConfig.getEmailHash(), 100))
                .apply(options)
                .into((ImageView) findViewById(R.id.comment_input_gravatar));
        }
    }

    /**
     * Looks up the post key the adapter holds at the given page, loads that post, resets it and
     * hands it to loadPostDetails, which does the rest of the page switch.
     */
    private void loadPostAt(int position, boolean addToHistory) {
        Timber.d("loadPostDetails from position:%d", position);
        PostKey guid = pagerAdapter.getPostAt(position);
        RssPost post = PostManager.getPostById(context, guid);
        post.reset();
        loadPostDetails(post, addToHistory);
    }

    /**
     * Sends the post title with the given link through the system share chooser. The text reads
     * the feed title, a colon, the post title, a line break and the link; when the feed is not
     * found a fixed title is used instead.
     */
    private void shareLink(Uri shortLink) {
        Intent share = new Intent(Intent.ACTION_SEND);

        int feed_id = currentPost.getFeedId();
        String feedTitle = "Dr Sample Blog";
        Feed mmmRssFeed = FeedManager.getFeed(context, feed_id);
        if (mmmRssFeed != null) { feedTitle = mmmRssFeed.title; }
        // Opens the chosen target as a separate document in recents rather than inside this task.
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, currentPost.getTitle());
        share.putExtra(Intent.EXTRA_TEXT, feedTitle + ": " + currentPost.getTitle() + "\r\n" + shortLink);
        startActivity(Intent.createChooser(share, getResources().getString(R.string.share_chooser_string)));
    }

    /**
     * Shows the subscribe action only for feeds that are neither custom nor sticky. It returns
     * early until both a post and the menu exist, and leaves the item as it is when the feed is
     * not found.
     */
    private void updateSubscribeMenuItem() {
        if (currentPost == null) { return; }
        if (optionsMenu == null) { return; }
        Feed rssFeed = FeedManager.getFeed(this, currentPost.getFeedId());
        if (rssFeed != null) {
            boolean is_custom_feed = rssFeed.isCustom;
            boolean is_sticky = rssFeed.isSticky;
            optionsMenu.findItem(R.id.action_subscribe_to_feed).setVisible(!is_custom_feed && !is_sticky);
        }
    }

    /**
     * Removes at most one entry per call, so callers run it after each single add. When the two
     * lists together exceed the cap, the oldest swiped post goes first as long as more than one
     * remains, otherwise the oldest followed page; for example 19 posts and 2 pages total 21, so
     * postHistory[0] is removed.
     */
    private void trimHistory() {
        Timber.d("removing history");
        if (webHistory.size() + postHistory.size() > maxHistorySize) {
            if (postHistory.size() > 1) {
                postHistory.remove(0);
            } else {
                webHistory.remove(0);
            }
        }
    }

    /**
     * Advances playback to the next page once a post has been read to the end. On the last page
     * the player is reset instead.
     */
    void playNextArticle() {
        int currentPosition = pagerAdapter.indexOfPost(currentPost.getIdentifier());
        if (currentPosition < pagerAdapter.getCount() - 1) {
            // Posted to the main looper because the caller runs from the service's sentence cursor
            // and the pager and views may only be touched on the UI thread.
            Handler uiHandler = new Handler(getApplicationContext().getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Selecting the next page runs the page listener, which loads the post and
                    // resets the player, so the sentences are read again from the new page on
                    // start.
                    viewPager.setCurrentItem(currentPosition + 1);
                    ttsService.setActive(true, null);
                    startTtsPlayback();
                    updateMediaSessionMetadata();
                    Timber.d("MediaSession data loaded");
                    ImageView playPauseImage = findViewById(R.id.play_icon);
                    // The icon is set to pause directly because playback was just requested.
                    playPauseImage.setImageDrawable(getDrawable(R.drawable.ic_pause_24dp));
                }
            });
        } else {
            resetPlayer();
        }
    }
    
    /**
     * Binds through the application context and also starts the service, so it keeps running as a
     * started service and not only while the binding lasts. ttsService is filled in later by the
     * connection's onServiceConnected.
     */
    public void bindTtsService() {
        Intent ttsIntent = new Intent(getApplicationContext(), TtsService.class);
        getApplicationContext().bindService(ttsIntent, ttsConnection, Context.BIND_AUTO_CREATE);
        getApplicationContext().startService(ttsIntent);

        ttsBound = true;
    }

    /**
     * Unbinds and stops the service only when a service is connected, a connection exists and a
     * bind was made; otherwise it does nothing.
     */
    public void unbindTtsService() {
        if (ttsService != null && ttsConnection != null && ttsBound) {
            Intent ttsIntent = new Intent(getApplicationContext(), TtsService.class);
            getApplicationContext().unbindService(ttsConnection);
            getApplicationContext().stopService(ttsIntent);
            ttsBound = false;
        }
    }

    /**
     * Leaves listen mode: stops and resets playback, removes the top margin given to the pager,
     * hides the controls and releases the service. ttsService is cleared last because resetPlayer
     * and unbindTtsService both need it.
     */
    public void hidePlayer() {
        listenModeActive = false;
        resetPlayer();
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
        p.setMargins(0, 0,0, 0);
        viewPager.setLayoutParams(p);
        listenControls.setVisibility(LinearLayout.INVISIBLE);
        unbindTtsService();
        ttsService = null;
    }

    /**
     * Shows comments for the given post in the sheet. A feed whose display mode is 2 gets an empty
     * list and "*" as title without a request; any other mode, including 1 when the feed is not
     * found, fetches comments from the server.
     */
    public void loadComments(PostKey postId) {
        Timber.d("loadCommentsUsingVolley: loading comments for: %s", postId);
        commentsAdapter.postKey = postId;

        Feed feed = FeedManager.getFeed(context, postId.major);
        int commentMode = feed != null ? feed.displayMode : 1;
        if (commentMode == 2) {
            commentsAdapter.clearComments();
            commentsTitle.setText("*");
        } else {
            CommentsApi.fetchComments(context, postId, new RemoteCallback() {
                @Override
                public void onSuccess(String response) {
                    // The reply may arrive after the views are gone, so it is dropped unless all
                    // of them are still set.
                    if (context != null && commentsAdapter != null && commentsTitle != null && commentsList != null) {
                        try {
                            // The response is a JSON array whose items are themselves arrays, each
                            // turned into one Comment; the list is replaced, the title shows the
                            // count and the list scrolls to the top.
                            JSONArray arr = new JSONArray(response);
                            int length = arr.length();
                            Comment[] myItems = new Comment[length];
                            for (int i = 0; i < length; i++) {
                                Comment item = new Comment(arr.getJSONArray(i));
                                myItems[i] = item;
                            }
                            commentsAdapter.replaceComments(myItems, true);
                            commentsTitle.setText(String.valueOf(length));
                            commentsList.scrollToPosition(0);
                            Timber.d("loadCommentsVolleyRet: returned comments: %d", response.length());
                        } catch (Exception ex) {
                            // A reply that fails to parse is only logged, leaving the list as it
                            // was.
                            Timber.e("Failed to parse comments json response: %s", ex.toString());
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    // Errors are only logged; the sheet keeps showing what it had.
                    Timber.e("Failed to retrieve comments for %s with error: %s", postId, error);
                }
            });
        }
    }

    /**
     * Makes the given post current and brings everything that depends on it up to date: menu,
     * stored guid, history, result intent, comments, sheet and read state. addToHistory false
     * appends the post to postHistory when it differs from the last entry; true leaves postHistory
     * alone, as used by back navigation and followed links.
     */
    public void loadPostDetails(RssPost post, boolean addToHistory) {
        Timber.d("loadPostDetails from post: %s", post.getTitle());
        Timber.d("fragment_loadPostDet %s", currentPost.getIdentifier());

        currentPost = post;
        updateSubscribeMenuItem();

        // Switching to another post resets the stored WebView scroll so the new post opens at its
        // top.
        if (!post.getIdentifier().equals(AppUtils.getCurrentGuid())) {
            Timber.d("SwipeReaderActivity loadPostDetails - resetting preferences scroll position and guid");
            AppUtils.setPreferenceInt("most_recent_scroll_position_webview", 0);
            AppUtils.setCurrentGuid(currentPost.getIdentifier());
        }

        // Starts true on an empty history, otherwise compares with the last entry; for example
        // with [A, B] loading C with false gives [A, B, C], while loading B again leaves the list
        // unchanged.
        Boolean differentPost = postHistory.size() == 0;
        Timber.d("arrPostHistory.size() = 0 is %s", differentPost);
        if (!differentPost) { Timber.d("!addToHistory is true"); }
        if (!differentPost && postHistory.get(postHistory.size() - 1) != null) {
            Timber.d("!addToHistory is %s", !differentPost);
            differentPost = !postHistory.get(postHistory.size() - 1).getIdentifier().equals(currentPost.getIdentifier());
        }
        if (!addToHistory && differentPost) {
            RssPost cPost = currentPost;
            cPost.reset();
            postHistory.add(postHistory.size(), cPost);
            trimHistory();
        }
        String postSummary = post.getTitle();
        Timber.d("Post loading %s %s", post.getIdentifier(), postSummary);
        setTitle("");

        // The result carries the guid and feed id of the post last shown so the calling screen can
        // learn which post the user ended on.
        Intent i = new Intent();
        i.putExtra("PostGUID", currentPost.getGuid());
        i.putExtra("PostFeedID", currentPost.getFeedId());
        setResult(RESULT_OK, i);

        commentsAdapter.clearComments();
        // The send button carries the post id and a reply target of -1, meaning a top-level
        // comment, until a reply sets another id.
        findViewById(R.id.comment_button_send).setTag(R.id.postID, currentPost.getGuid());
        findViewById(R.id.comment_button_send).setTag(R.id.commentID, -1);

        // Comments are only requested with a network connection; offline, the cleared list stays
        // empty.
        if (AppUtils.isNetworkConnected(context)) {
            loadComments(currentPost.getIdentifier());
        }
        updateBottomSheet();

        // Uses lastPosition, so the page listener must update it before calling here.
        PostReaderFragment postReaderFrag = pagerAdapter.getFragmentAt(lastPosition);
        if (postReaderFrag != null) {
            Timber.d("content_length_check: got frag for %s %s", currentPost.getIdentifier(), currentPost.getTitle());
            postReaderFrag.markShortPostRead();
        }
    }

    /**
     * Records a page followed from inside a post and loads its post. With no web history yet, the
     * last swiped post is stored first as the starting point, which needs postHistory to hold at
     * least one entry.
     */
    public void loadPostFromWebHistory(RssPostRef historyItem) {
        Timber.d("loadPostDetails from webhistory: %s", historyItem.post.getTitle());

        if (webHistory.size()==0) {
            webHistory.add(new RssPostRef(postHistory.get(postHistory.size() - 1), 0, 0));
        }
        // The scroll offsets carried by historyItem are saved on the page being left, and the new
        // page is added at offset 0,0; a page equal to the last entry is not added twice.
        if (!webHistory.get(webHistory.size() - 1).post.getIdentifier().equals(historyItem.post.getIdentifier())) {
            webHistory.get(webHistory.size() - 1).scrollX = historyItem.scrollX;
            webHistory.get(webHistory.size() - 1).scrollY = historyItem.scrollY;
            historyItem.post.reset();
            webHistory.add(webHistory.size(), new RssPostRef(historyItem.post, 0, 0));
            trimHistory();
        }
        // true keeps followed pages out of postHistory.
        loadPostDetails(historyItem.post, true);
    }

    /**
     * Sends title, feed and artwork to the media session. With no post image the feed icon file is
     * decoded at once; otherwise Glide loads the image in the background and setTtsMetadata runs
     * when it arrives, falling back to the feed icon if the load fails.
     */
    void updateMediaSessionMetadata () {
        Bitmap ttsImage;
        Timber.d("MediaSession loadingTTSServiceMetadata");
        if (currentPost.getImageUrl().isEmpty()) {
            String imagePath = FeedManager.getFeedIconPath(context, currentPost.getFeedId());
            ttsImage = BitmapFactory.decodeFile(imagePath);
            setTtsMetadata(ttsImage);
        } else {
            Timber.d("MediaSession calling glide");
            Glide.with(getApplicationContext())
                .asBitmap()
                .load(currentPost.getImageUrl())
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        Timber.d("MediaSession glide onResourceReady");
                        setTtsMetadata(bitmap);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        Timber.d("MediaSession glide onLoadFailed");
                        String imagePath = FeedManager.getFeedIconPath(context, currentPost.getFeedId());
                        Bitmap ttsImage = BitmapFactory.decodeFile(imagePath);
                        setTtsMetadata(ttsImage);
                    }
                });
        }
    }

    /**
     * Called when a post is marked read; ignored unless it is the post on screen. Comments are
     * reloaded when fewer than two are shown, then the sheet icons are refreshed.
     */
    public void onPostMarkedRead(PostKey  postId) {
        if (currentPost.getIdentifier().equals(postId)) {
            currentPost.setRead(true);
            Toast.makeText(context, context.getText(R.string.marked_article_read),Toast.LENGTH_SHORT).show();
            if (commentsAdapter.getItemCount() < 2) {
                loadComments(currentPost.getIdentifier());
            }
            updateBottomSheet();
        }
    }

    /**
     * Turns the page HTML into sentences for speech and starts playback. Table cells and list
     * items get sentence breaks before the markup is stripped, and "!" and "?" become periods so
     * the split on ". " treats them as sentence ends.
     */
    void prepareTtsText(String text) {
        currentSentenceIndex = 0;
        int currentPosition = pagerAdapter.indexOfPost(currentPost.getIdentifier());
        // The closing phrase announces a move to the next article only when autoplay is on, which
        // is the default, and a later page exists.
        String finalText = ". End of article. ";
        if (AppUtils.getPreferenceBoolean("PREF_TTS_AUTOPLAY", true)) {
            if (currentPosition < pagerAdapter.getCount() - 1 ) { finalText = ". End of Article. Moving to next. "; }
        }
        text = text.replace("</th>", "</th> . ");
        text = text.replace("</td>", "</td> . ");
        text = text.replace("<li>", ". ");
        text = AppUtils.htmlToText(text);
        // Removes object replacement characters, which text conversion leaves in place of embedded
        // objects such as images.
        text = text.replace("\uFFFC", ""); // drop object replacement characters
        text = text.replace("!", "."); // replace ! with a period
        text = text.replace("?", "."); // replace ? with a period
        text = text.replace("\n", " "); // replace new lines with a space
        // These match the backslash escapes left in the text, since the HTML comes as a
        // JSON-encoded string from the WebView.
        text = text.replace("\\n", " ");
        text = text.replace("\\t", "");
        // Spaces out these letters and drops the period from an abbreviation so the split on ". "
        // does not break a sentence there.
        text = text.replace("DSB", " D S B ");
        text = text.replace("Dr. Sample", "Dr Sample");
        text = text.concat(finalText);
        // For example "Hi. Bye.. End of article. " splits into "Hi", "Bye." and "End of article",
        // as String.split drops the trailing empty item; the result is then normalized.
        ttsSentences = AppUtils.normalizeSentences(text.split("\\. "));
        List<String> list = new ArrayList<>();

        // Empty and blank sentences are dropped and the rest trimmed, so the cursor never speaks
        // an empty line.
        for (String s : ttsSentences)
            if (!s.trim().isEmpty())
                list.add(s.trim());

        ttsSentences = list.toArray(new String[list.size()]);
        // force skips reading the page again, so loadTtsText only toggles playback with the
        // sentences just built.
        loadTtsText(true);
    }

    /**
     * Stops and resets speech: with a service, the session metadata is refreshed, playback paused
     * if playing and the service deactivated. Clearing the sentences makes the next start read the
     * page again.
     */
    public void resetPlayer() {
        Timber.d("resetPlayer");
        if (ttsService != null) {
            updateMediaSessionMetadata();
            if (ttsService.state == TtsService.PlaybackState.PLAYING) {
                ttsService.togglePlayback();
            }
            ttsService.setActive(false, null);
        }
        currentSentenceIndex = 0;
        ttsSentences = null;
        ImageView playPauseImage = findViewById(R.id.play_icon);
        playPauseImage.setImageDrawable(getDrawable(R.drawable.ic_play_arrow_24dp));
    }

    /**
     * Refreshes the sheet for the current post and the network state: banner, favorite, offline,
     * share, comments and read icons.
     */
    void updateBottomSheet() {
        Feed feed = FeedManager.getFeed(context, currentPost.getFeedId());
        // Display mode 1 is assumed when the feed is not found.
        int commentsMode = feed!= null ? feed.displayMode : 1;
        adBannerController.resetAndSetup(currentPost.getIdentifier());
        int favoriteKey = currentPost.isFavorite() ? R.drawable.ic_favorite_black_24dp : R.drawable.ic_favorite_border_black_24dp;
        ImageView favoriteImage = findViewById(R.id.bottom_sheet_favorite_icon);
        favoriteImage.setImageDrawable(getDrawable(favoriteKey));

        ImageView offlineImage    = findViewById(R.id.bottom_sheet_offline_icon);
        ImageView commentsImage   = findViewById(R.id.bottom_sheet_icon_comments);
        ImageView shareImage      = findViewById(R.id.bottom_sheet_share_icon);
        LinearLayout commenBarLayout = findViewById(R.id.bottom_sheet_comments_bar);

        // Online, the comments bar gets the accent colour and the offline icon shows whether the
        // post is saved. Mode 2 makes only the comments icon take clicks, other modes the whole
        // sheet.
        if (AppUtils.isNetworkConnected(context)) {
            commentsImage.setVisibility(View.VISIBLE);
            commenBarLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));

            int offlineKey = currentPost.isOffline() ? R.drawable.ic_cloud_done_black_24dp : R.drawable.ic_cloud_download_black_24dp;
            offlineImage.setImageDrawable(getDrawable(offlineKey));

            offlineImage.setVisibility(View.VISIBLE);
            shareImage.setVisibility(View.VISIBLE);

            if (commentsMode == 2) {
                commentsImage.setClickable(true);
                commentsSheet.setClickable(false);
            } else {
                commentsImage.setClickable(false);
                commentsSheet.setClickable(true);
            }
            // Removes any callback set while offline, so the sheet can open again.
            bottomSheet.setBottomSheetCallback(null);
        } else {
            commentsImage.setVisibility(View.GONE);
            commentsSheet.setClickable(false);
            offlineImage.setVisibility(View.GONE);
            shareImage.setVisibility(View.GONE);

            commenBarLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            commentsTitle.setText(getString(R.string.network_offline));

            // Offline, every state change is forced back to collapsed, keeping the sheet shut
            // while there is nothing to load.
            bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View view, int i) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    Timber.d("bottomsheet collapsed");
                }
                @Override
                public void onSlide(View view, float v) {
                }
            });
        }

        int readKey = currentPost.isRead() ? R.drawable.ic_drafts_black_24dp : R.drawable.ic_email_black_24dp;
        ImageView readImage = findViewById(R.id.bottom_sheet_read_icon);
        readImage.setImageDrawable(getDrawable(readKey));
    }

    /**
     * Saves the new display name, clears the comments cache, then refreshes the composer header.
     */
    public void saveCommentsDisplayName(String name) {
        AppConfig.setCommentsDisplayName(name);
        CommentsApi.clearCache(context);
        updateCommentInputView();
    }

    /**
     * Saves the new website, clears the comments cache, then refreshes the composer header.
     */
    public void saveCommentsWebsite(String website) {
        AppUtils.setPreferenceString("PREF_COMMENTS_DISPLAY_WEBSITE", website);
        CommentsApi.clearCache(context);
        updateCommentInputView();
    }

    /**
     * Passes album, title, subtitle and image to the service. The feed title goes in the album on
     * API 23 and lower, and in the subtitle on later versions except for feed 1; for example feed
     * 3 titled "News" on API 28 gives album "" and subtitle "News", on API 23 album "News" and
     * subtitle "".
     */
    void setTtsMetadata(Bitmap ttsImage) {
        String ttsAlbum;
        Timber.d("MediaSession setTTSTextInterface");
        int feed_id = currentPost.getFeedId();
        Feed feed = FeedManager.getFeed(this, feed_id);
        String feedTitle = feed != null ? feed.title : "";
        ttsAlbum = android.os.Build.VERSION.SDK_INT <= 23 ? feedTitle : "";
        String ttsSubTitle = feed_id == 1 || android.os.Build.VERSION.SDK_INT <= 23 ? "" : feedTitle;
        // An image that arrives after the player was hidden has no service to go to.
        if (ttsService != null) ttsService.setMetadata(ttsAlbum, currentPost.getTitle(), ttsSubTitle, ttsImage);
    }

    /**
     * Starts speech without forcing, so the page is read first when no sentences exist.
     */
    void startTtsPlayback() {
        loadTtsText(false);
    }

    /**
     * Opens listen mode for supporters: the sheet collapses, the service is bound and the controls
     * are shown, with the pager pushed down by their height. Others get the premium prompt.
     */
    void toggleListenControls() {
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        if (AppConfig.isSupporter()) {
            listenModeActive = true;
            bindTtsService();
            listenControls.setVisibility(LinearLayout.VISIBLE);
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
            p.setMargins(0, listenControls.getHeight(), 0, 0);
            viewPager.setLayoutParams(p);
            // Right after binding the service is usually not connected yet, so the play icon is
            // shown until the media callback reports playing.
            if (ttsService != null && ttsService.state == TtsService.PlaybackState.PLAYING) {
                ImageView playPauseImage = findViewById(R.id.play_icon);
                playPauseImage.setImageDrawable(getDrawable(R.drawable.ic_pause_24dp));
            } else {
                ImageView playPauseImage = findViewById(R.id.play_icon);
                playPauseImage.setImageDrawable(getDrawable(R.drawable.ic_play_arrow_24dp));
            }
        } else {
            AppUtils.showPremiumRequired(context);
        }
    }

    /**
     * Closes the comment composer: logs the cancel, hides the input, resets the reply target to
     * -1, empties the text and hides the keyboard.
     */
    public void cancelComment(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("post_id", currentPost.getGuid());
        bundle.putInt("feed_id", currentPost.getFeedId());
        bundle.putString("post_title", String.valueOf(currentPost.getTitle()));
        analytics.logEvent("cancel_comment", bundle);

        findViewById(R.id.comment_RelativeLayout).setVisibility(View.GONE);
        findViewById(R.id.comment_button_send).setTag(R.id.commentID, -1);
        ((EditText)findViewById(R.id.comment_input)).setText("");
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Without sentences and without force, the body HTML is read from the visible page and
     * prepareTtsText later runs this again with force to start playback. With sentences already
     * present, playback is toggled at once.
     */
    void loadTtsText(boolean force) {
        if (ttsSentences == null && ! force) {
            PostReaderFragment newFrag = (PostReaderFragment) pagerAdapter.getPrimaryFragment();
            newFrag.webView.evaluateJavascript("(function() { return (document.body.innerHTML); })();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String html) {
                    // evaluateJavascript returns a JSON string literal, so the surrounding quotes
                    // are cut off and the escaped "<" restored before the text is processed.
                    html = html.substring(1, html.length() - 1).replace("\\u003C", "<");
                    prepareTtsText(html);
                }
            });
        }
        if (ttsSentences != null) { ttsService.togglePlayback(); }
    }

    /**
     * Opens a way to comment on the current post. Feed 1 comments in the app and needs forum
     * sign-in, offering a sign-in action in a snackbar otherwise; any other feed opens the post's
     * comments anchor in a browser.
     */
    public void displayAddNewComment(View view) {
        Feed feed = FeedManager.getFeed(view.getContext(), currentPost.getFeedId());

        Bundle bundle = new Bundle();
        bundle.putInt("feed_id", currentPost.getFeedId());
        bundle.putString("feed_title", String.valueOf(feed.title));
        bundle.putInt("post_id", currentPost.getGuid());
        bundle.putString("post_title", String.valueOf(currentPost.getTitle()));
        analytics.logEvent("feed_comment", bundle);

        if (currentPost.getFeedId() == 1) {
            if (!AppConfig.isForumLoggedIn()) {
                Snackbar snackbar = Snackbar.make((View) this.findViewById(R.id.swipe_adapter_coordinator_layout), R.string.authenticate_required_to_add_comments, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.action_signin, new SignInClickListener());
                snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.linkColor));
                snackbar.show();
                return;
            }
            findViewById(R.id.comment_RelativeLayout).setVisibility(View.VISIBLE);
            // Resets the reply target so the new comment is top-level.
            findViewById(R.id.comment_button_send).setTag(R.id.commentID, -1);
            ((EditText)findViewById(R.id.comment_input)).requestFocus();
        } else {
            // Uses the post stored as current guid, which loadPostDetails keeps equal to the post
            // on screen.
            PostKey thisPostid = AppUtils.getCurrentGuid();
            RssPost curRSSPost = PostManager.getPostById(view.getContext(), thisPostid);
            String postURL = curRSSPost.getLink();
            String postURLFragment = "#comments";
            AppUtils.openUrl(view.getContext(), postURL + postURLFragment, "", true, "comment");
        }
    }

    /**
     * Asks for a new display name in a dialog with a 60 character limit. OK saves the trimmed text
     * only when it is not empty, so a blank entry keeps the old name.
     */
    public void editCommentsDisplayname(View callingView) {
        AlertDialog.Builder nameAlert = new AlertDialog.Builder(this);
        nameAlert.setTitle(getString(R.string.pref_title_comments_display_name) + ": ");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(AppConfig.getCommentsDisplayName());

        // The container supplies 60 pixels of side padding so the input does not touch the dialog
        // edges.
        RelativeLayout containerRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);
        containerRL.setLayoutParams(rlParams);
        containerRL.setPadding(60, 0, 60, 0);

        input.setHint(R.string.pref_title_comments_display_name_hint);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(60);
        input.setFilters(FilterArray);
        input.setLayoutParams(rlParams);
        containerRL.addView(input);

        nameAlert.setView(containerRL);

        nameAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String cleanName = input.getText().toString().trim();
                if (cleanName.length() > 0) {
                    saveCommentsDisplayName(cleanName);
                }
            }
        });

        nameAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        nameAlert.show();
    }

    /**
     * Asks for a website in a dialog with a 240 character limit. Unlike the name, an empty entry
     * is saved too.
     */
    public void editCommentsWebsite(View callingView) {
        AlertDialog.Builder websiteAlert = new AlertDialog.Builder(this);
        websiteAlert.setTitle(getString(R.string.pref_title_comments_display_website) + ": ");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setText(AppUtils.getPreferenceString("PREF_COMMENTS_DISPLAY_WEBSITE", ""));

        RelativeLayout containerRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);
        containerRL.setLayoutParams(rlParams);
        containerRL.setPadding(60, 0, 60, 0);

        input.setHint(R.string.pref_title_comments_display_optional);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(240);
        input.setFilters(FilterArray);
        input.setLayoutParams(rlParams);
        containerRL.addView(input);

        websiteAlert.setView(containerRL);

        websiteAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String cleanWebsite = input.getText().toString().trim();
                saveCommentsWebsite(cleanWebsite);
            }
        });

        websiteAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        websiteAlert.show();
    }

    /**
     * Handles a tap on the sheet's bar. If the title still shows offline but the network is back,
     * the sheet is refreshed and comments loaded; if the network was lost, the sheet switches to
     * offline and collapses; otherwise an expanded sheet collapses and a collapsed one opens when
     * online.
     */
    public void expandCollapseBottomSheet(View view) {
        Boolean offline = commentsTitle.getText().equals(getString(R.string.network_offline));
        Boolean online = AppUtils.isNetworkConnected(context);
        if (offline && online) {
            updateBottomSheet();
            loadComments(currentPost.getIdentifier());
        } else if (!offline && !online) {
            updateBottomSheet();
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else
            if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (online) {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            Bundle bundle = new Bundle();
            bundle.putInt("post_id", currentPost.getGuid());
            bundle.putInt("feed_id", currentPost.getFeedId());
            bundle.putString("post_title", String.valueOf(currentPost.getTitle()));
            analytics.logEvent("view_comments", bundle);
        }
    }

    /**
     * Builds a short dynamic link to the current post, with social preview tags from its title,
     * description and image, and Android and iOS parameters that fall back to the plain deep link.
     * Sharing starts in the completion listener.
     */
    public void shareArticle() {
        Uri deepLink = AppUtils.getDeepLink(currentPost);
        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(deepLink)
            .setDomainUriPrefix("https://links.example")
            .setNavigationInfoParameters(new DynamicLink.NavigationInfoParameters.Builder().setForcedRedirectEnabled(true).build())
            .setAndroidParameters(new DynamicLink.AndroidParameters.Builder("com.belmetix.mmm").setMinimumVersion(10).setFallbackUrl(deepLink).build())
            .setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder()
                .setTitle(currentPost.getTitle())
                .setDescription(currentPost.getDescription())
                .setImageUrl(Uri.parse(currentPost.getImageUrl()))
                .build())
            .setIosParameters(new DynamicLink.IosParameters.Builder("com.belmetix.mmmapp")
                    .setAppStoreId("YOUR_APP_STORE_ID")
                    .setMinimumVersion("1.0.11")
                    .setFallbackUrl(deepLink)
                    .build())
            .buildShortDynamicLink(2)
            .addOnCompleteListener(this, new OnCompleteListener<ShortDynamicLink>() {
                // Registered with the activity, so the listener is dropped when the activity
                // stops. A failed build is logged and the long deep link shared instead, so
                // sharing goes ahead either way.
                @Override
                public void onComplete (Task<ShortDynamicLink> task) {
                    Uri myLink = deepLink;
                    if (task.isSuccessful()) {
                        ShortDynamicLink createdLink = task.getResult();
                        myLink = createdLink.getShortLink();
                    } else {
                        Timber.e(task.getException(), "Error in generating short link");
                    }
                    Timber.i("Sharing link: " + myLink);
                    shareLink(myLink);
                }
            });
    }

    /**
     * Back steps out of the innermost state first: open composer, then expanded sheet, then
     * followed pages, then swiped posts, and only then leaves. The player is hidden on every
     * press.
     */
    @Override
    public void onBackPressed() {
        Timber.d("SwipeReaderActivity onBackPressed - resetting scroll position webview");
        hidePlayer();
        if (findViewById(R.id.comment_RelativeLayout).getVisibility() == View.VISIBLE) {
            cancelComment(findViewById(R.id.comment_button_cancel));
        } else if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            AppUtils.setPreferenceInt("most_recent_scroll_position_webview", 0);
            if (webHistory.size() > 0) {
                // With more than two followed pages the last is dropped and the one before it
                // shown; with one or two the starting post is shown and the web history cleared.
                if (webHistory.size() > 2) {
                    webHistory.remove(webHistory.size() - 1);
                    RssPostRef historyItem = webHistory.get(webHistory.size()-1);
                    loadPostDetails(historyItem.post, true);
                    PostReaderFragment newFrag = (PostReaderFragment) pagerAdapter.getPrimaryFragment();
                    newFrag.loadSwipePost(historyItem);
                } else {
                    RssPostRef historyItem = webHistory.get(0);
                    ((PostReaderFragment) pagerAdapter.getPrimaryFragment()).loadSwipePost(historyItem);
                    loadPostDetails(historyItem.post, true);
                    webHistory.clear();
                }
            } else if (postHistory.size() > 1) {
                // Drops the post on screen and returns to the previous one. Setting the page runs
                // the page listener, and since that post is now last in postHistory, neither load
                // adds it again.
                postHistory.remove(postHistory.size() - 1);
                RssPost postFromHistory = postHistory.get(postHistory.size() - 1);
                int postViewPosition = pagerAdapter.indexOfPost(postFromHistory.getIdentifier());
                viewPager.setCurrentItem(postViewPosition);
                PostReaderFragment newFrag = (PostReaderFragment) pagerAdapter.getPrimaryFragment();
                newFrag.loadPost(postFromHistory.getIdentifier());
                loadPostDetails(postFromHistory, false);
            } else {
                // A post opened from a notification uses default back handling; otherwise the last
                // post is returned to the caller as the result.
                if (fromNotification) {
                    Timber.d("OnBackPressed: From_notification = true");
                    super.onBackPressed();
                } else {
                    Intent i = new Intent();
                    i.putExtra("PostGUID", currentPost.getGuid());
                    i.putExtra("PostFeedID", currentPost.getFeedId());
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        }
    }
    
    /**
     * Skips forward in speech when a service is connected; the icon turns to pause either way.
     */
    public void onClickForward(View view) {
        // Let the user advance the audio
        if (ttsService != null) { ttsService.skipForward(); }
        ImageView play = findViewById(R.id.play_icon);
        play.setImageDrawable(getDrawable(R.drawable.ic_pause_24dp));
    }

    /**
     * Skips back in speech when a service is connected; the icon turns to pause either way.
     */
    public void onClickReplay(View view) {
        // Let the user rewind the audio
        if (ttsService != null)  { ttsService.skipBack(); }
        ImageView play = findViewById(R.id.play_icon);
        play.setImageDrawable(getDrawable(R.drawable.ic_pause_24dp));
    }

    /**
     * Starts sharing: a toast covers the time the short link takes, the sheet collapses and the
     * share is logged with non-breaking space entities in the title replaced by spaces.
     */
    public void onClickShare(View view) {
        Toast.makeText(context, context.getText(R.string.generating_share_link),Toast.LENGTH_SHORT).show();
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

        Bundle bundle = new Bundle();
        bundle.putInt("post_id", currentPost.getGuid());
        bundle.putInt("feed_id", currentPost.getFeedId());
        bundle.putString("post_title", currentPost.getTitle().replace("&nbsp;", " "));
        analytics.logEvent("share_post", bundle);
        
        shareArticle();
    }

    /**
     * Stores the new favorite state, flips the local flag to match, refreshes the sheet and
     * reports the new state in a toast.
     */
    public void onClickToggleFavorite(View view) {
        // User toggled favorite star click.
        if (currentPost.isFavorite()) {
            PostManager.setPostNotFavorite(context, analytics, currentPost);
        } else {
            PostManager.setPostFavorite(context, analytics, currentPost);
        }
        currentPost.setFavorite(!currentPost.isFavorite());
        updateBottomSheet();
        
        int stringID = currentPost.isFavorite() ? R.string.marked_favorite_article : R.string.removed_favorite_article;
        Toast.makeText(context, context.getText(stringID),Toast.LENGTH_SHORT).show();
    }

    /**
     * Saving for offline needs a network connection. Removal flips the flag unconditionally, while
     * saving flips it only when makeOffline reports success; the toast appears only on success,
     * but the sheet is refreshed in every case.
     */
    public void onClickToggleOffline(View view) {
        // Toggle offline availability
        if (AppUtils.isNetworkConnected(context)) {
            int successCode = -1;
            if (currentPost.isOffline()) {
                PostManager.setPostNotOffline(context, analytics, currentPost);
                currentPost.setOffline(!currentPost.isOffline());
                successCode = 0;
            } else {
                PostManager rssPost = new PostManager();
                if (rssPost.makeOffline(context, analytics, currentPost)) {
                    currentPost.setOffline(!currentPost.isOffline());
                    successCode = 0;
                }
            }
            if (successCode == 0) {
                int stringID = currentPost.isOffline() ? R.string.article_available_offline : R.string.removed_offline_article;
                Toast.makeText(context, context.getText(stringID),Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, getString(R.string.function_requires_network_connection), Toast.LENGTH_SHORT).show();
        }
        updateBottomSheet();
    }

    /**
     * Plays or pauses speech when a service is connected. Starting may first read the page in the
     * background, so the icon reflects the state right after the call and the media callback
     * changes it later.
     */
    public void onClickTogglePlay(View view) {
        // Let the user start or stop the audio
        if (ttsService != null) {
            ttsService.setActive(true, null);
            if (ttsService.state == TtsService.PlaybackState.PLAYING) {
                ttsService.togglePlayback();
            } else {
                startTtsPlayback();
                Bundle bundle = new Bundle();
                bundle.putInt("post_id", currentPost.getGuid());
                bundle.putInt("feed_id", currentPost.getFeedId());
                bundle.putString("post_title", String.valueOf(currentPost.getTitle()));
                analytics.logEvent("listen_tts", bundle);
            }
            int toggleImage = R.drawable.ic_play_arrow_24dp;
            if (ttsService.state == TtsService.PlaybackState.PLAYING) { toggleImage = R.drawable.ic_pause_24dp; }
            ImageView play = findViewById(R.id.play_icon);
            play.setImageDrawable(getDrawable(toggleImage));
        }
    }

    /**
     * Stores the new read state, flips the local flag to match, refreshes the sheet and reports
     * the new state in a toast.
     */
    public void onClickToggleRead(View view) {
        // Toggle read/unread
        if (currentPost.isRead()) {
            PostManager.setPostUnread(context, analytics, currentPost);
        } else {
            PostManager.setPostRead(context, analytics, currentPost, false);
        }
        currentPost.setRead(!currentPost.isRead());
        updateBottomSheet();

        int stringID = currentPost.isRead() ? R.string.marked_article_read : R.string.marked_article_unread;
        Toast.makeText(context, context.getText(stringID),Toast.LENGTH_SHORT).show();
    }

    /**
     * Chooses the post to show, then builds the pager, sheet, ads and speech callbacks. The stored
     * current guid is the fallback whenever no post can be taken from saved state or the intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swipe_reader);

        analytics = FirebaseAnalytics.getInstance(this);

        context = this;
        adBannerController = new AdBannerController();
        AppUtils.setPreferenceString("most_recent_activity", "SwipeReaderActivity");

        PostKey webGUID = AppUtils.getCurrentGuid();
        postHistory = new ArrayList<>(0);
        webHistory = new ArrayList<>(0);

        // After recreation the histories and page come from the saved state, and the post from the
        // stored guid.
        if (savedInstanceState != null) {
            //get saved data
            postHistory = (ArrayList<RssPost>) savedInstanceState.getSerializable("POST_HISTORY");
            webHistory = (ArrayList<RssPostRef>) savedInstanceState.getSerializable("WEB_HISTORY");
            lastPosition = savedInstanceState.getInt("LAST_POSITION");
            currentPost = PostManager.getPostById(context, webGUID);
        } else {
            // A fresh open clears the cached filter selection unless the filter is set to persist.
            if (!AppUtils.isFilterPersistent(context)) {
                FeedSelector.clearCache(context);
            }
            Intent intent   = getIntent();
            Bundle extraData = intent.getExtras();
            if (extraData != null) {
                currentPost = (RssPost) extraData.getSerializable("RSSPost");
                if (currentPost == null) {
                    currentPost = PostManager.getPostById(context, webGUID);
                    Timber.e("extraData.getSerializable(RSSpost) failed. Loading previous post.");
                }
                // Both flags count only when the key is present and set to true.
                boolean directLinked = extraData.containsKey("DirectLink") && extraData.getBoolean("DirectLink") ;
                fromNotification = extraData.containsKey("FromNotification") && extraData.getBoolean("FromNotification");

                boolean positionFound = false;
                PostKey currentPostGuid = currentPost.getIdentifier();

                // Checks whether the post is among the keys of the current filter, so the pager
                // can show it.
                for( PostKey id : FeedSelector.getCachedKeys(context, null)) {
                    if (id.equals(currentPostGuid)) {
                        positionFound = true;
                        break;
                    }
                }
                if (!positionFound) {
                    AppUtils.setPreferenceInt("most_recent_scroll_position_webview", 0);
                    String message = "No match was found in current filter";
                    Timber.d("NoMatchFound: %s", message);

                    boolean resetFilter = directLinked || fromNotification;
                    if(!directLinked && !fromNotification) {
                        // For an ordinary open the neighbouring post in the filter is used
                        // instead; a minor part of 0 or less is taken to mean none was found, and
                        // the filter is reset.
                        PostKey first = FeedSelector.findAdjacentPost(context, currentPostGuid, FeedSelector.getFilterIds(context));
                        Timber.d("NextPostInFilter retrieved: %s", first);
                        if (first.minor > 0) {
                            String message1 = "GUID " + currentPostGuid + " not found. Retrieved next GUID in current filter: " + first;
                            Timber.d("RetrievedNextGUID: %s", message1);
                            currentPost = PostManager.getPostById(context, first);
                            AppUtils.setCurrentGuid(currentPost.getIdentifier());
                        } else {
                            resetFilter = true;
                        }
                    }
                    // Direct links, notifications and failed lookups clear the cached selection
                    // and set the filter preference to all.
                    if (directLinked || fromNotification || resetFilter) {
                        Timber.d("Direct linked article not found. Resetting filter to All");
                        FeedSelector.clearCache(context);
                        AppUtils.setPreferenceString("posts_filter", "all");
                    }
                }
                Timber.d("Loading postReader with ID %s", currentPost.getIdentifier().toString());
            } else {
                Timber.e("No post passed into SwipeReaderActivity Intent");
            }
        }
        if (currentPost == null) {
            currentPost = PostManager.getPostById(context, webGUID);
            Timber.e("Saved instance or bundle failed. Loading previous post.");
        }
        // instantiate pagerAdapter
        pagerAdapter = new PostPagerAdapter(getSupportFragmentManager(), context, currentPost.getIdentifier());
        // After recreation the pager opens on the last post in postHistory rather than the one
        // passed in.
        PostKey postGUID = currentPost.getIdentifier();
        if (postHistory.size() > 0 && postHistory.get(postHistory.size() - 1) != null) {
            postGUID = postHistory.get(postHistory.size() - 1).getIdentifier();
        }
        int currentPosition = pagerAdapter.indexOfPost(postGUID);
        Timber.d(String.valueOf(currentPosition));

        // View Pager setup
        viewPager = findViewById(R.id.RSSSwipeViewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPosition);
        // The listener below is not added yet, so the first page is recorded here.
        if (lastPosition == -1) lastPosition = currentPosition;
        // Each page change restores the page being left from followed links to its own post,
        // clears the web history, records the new position, loads the post and resets the player.
        // lastPosition is updated before loadPostAt because loadPostDetails reads it.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
           @Override
           public void onPageSelected(int position) {
               Timber.d("changed page to %d from %d", position, lastPosition);
               if (lastPosition != position) {
                   if(webHistory.size()>0){
                       PostReaderFragment fragment = pagerAdapter.getFragmentAt(lastPosition);
                       if (fragment != null) {
                           fragment.loadPost(pagerAdapter.getPostAt(lastPosition));
                       }
                       webHistory.clear();
                   }
                   lastPosition = position;
                   loadPostAt(position, false);
                   resetPlayer();
               }
           }
        });

        commentsSheet = findViewById(R.id.bottom_sheet_comments);
        commentsList = findViewById(R.id.recyclerview_comments);
        commentsList.setLayoutManager(new LinearLayoutManager(context));
        // The list starts empty; loadPostDetails fills it for the current post.
        commentsAdapter = new CommentsAdapter(Glide.with(this), new Comment[0]);
        commentsList.setAdapter(commentsAdapter);
        commentsTitle = findViewById(R.id.bottom_sheet_comments_title);

        // The sheet behaviour must exist before loadPostDetails, since updateBottomSheet sets its
        // state and callbacks.
        bottomSheet = BottomSheetBehavior.from(commentsSheet);
        listenControls = findViewById(R.id.listen_controls);

        updateCommentInputView();
        loadPostDetails(currentPost, false);

        RelativeLayout commentAdLayout = findViewById(R.id.comment_bottom_banner_ad_layout);
        adBannerController.initAds(context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", commentAdLayout, currentPost.getLink(), currentPost.getIdentifier());

        LinearLayout bottomBar = findViewById(R.id.bottom_sheet_comments_bar);
        ViewTreeObserver vto = bottomBar.getViewTreeObserver();
        // Runs on every layout pass, so the peek height follows changes in bar and banner height.
        vto.addOnGlobalLayoutListener(() -> updatePeekHeight(bottomBar));
        final ImageView playIcon = findViewById(R.id.play_icon);

        // Only the paused and playing states change the icon; other states leave it as it is.
        mediaCallback = new MediaControllerCompat.Callback() {
            @Override 
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                switch (state.getState()) {
                    case PlaybackStateCompat.STATE_PAUSED:
                        playIcon.setImageResource(R.drawable.ic_play_arrow_24dp);
                        break;
                    case PlaybackStateCompat.STATE_PLAYING:
                        playIcon.setImageResource(R.drawable.ic_pause_24dp);
                        break;
                }
            } 
        };

        // Cursor over the static sentence array, with the shared index as its position; the
        // position argument of getString is ignored. Built only when not set yet.
        if  (ttsTextProvider == null) {ttsTextProvider = new RowCursor() {
            // Steps the index back one sentence, stopping at 0, and always reports true; for
            // example an index of 5 becomes 4, and 1 becomes 0.
            @Override
            public boolean isEmpty() {
                if (currentSentenceIndex > 1) {
                    --currentSentenceIndex;
                } else {
                    currentSentenceIndex = 0;
                }
                return true;
            }

            @Override
            public boolean isNull() {
                return false;
            }

            @Override
            public long getTimestamp() { return 0; }

            @Override
            public long getId() {
                return 0;
            }

            // Returns the sentence at the shared index, or an empty string when no sentences
            // exist.
            @Override
            public String getString(int position) {
                if (ttsSentences != null) {
                    Timber.d("got some text %d %s", currentSentenceIndex, ttsSentences[currentSentenceIndex]);
                    return ttsSentences[currentSentenceIndex];
                } else return ""; 
            }

            @Override
            public void reset() { }

            // Runs when speech of a post ends: on the main thread the post is marked read and
            // stored, the sheet refreshed when online, then the next article plays if autoplay is
            // on, otherwise the player is reset.
            @Override
            public void close() {
                Handler uiHandler = new Handler(context.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentPost.setRead(true);
                        PostManager.setPostRead(context, analytics, currentPost, true);
                        if (AppUtils.isNetworkConnected(context)) { updateBottomSheet(); }
                        if (AppUtils.getPreferenceBoolean("PREF_TTS_AUTOPLAY", true)) {
                            playNextArticle();
                        } else {
                            resetPlayer();
                        }
                    }
                });
            }

            // Steps the index forward one sentence, stopping at the last, and always reports true;
            // with 10 sentences an index of 9 stays 9.
            @Override
            public boolean isAfterLast() {
                if (ttsSentences != null) {
                    if (currentSentenceIndex < ttsSentences.length - 1) {
                        ++currentSentenceIndex;
                    } else {
                        currentSentenceIndex = ttsSentences.length - 1;
                    }
                }
                return true;
            }

            @Override
            public boolean isValid() {
                return false;
            }

            // Moves to the next sentence and reports true, or reports false without moving at the
            // last sentence or when there are none.
            @Override 
            public boolean next() {
                if (ttsSentences != null)  {
                    if (currentSentenceIndex == ttsSentences.length - 1) {
                        return false;
                    }
                } else { return false; }
                ++currentSentenceIndex;
           
                return true;
            }

            @Override
            public void rewind() {}
        };}
        
        if (ttsConnection == null) { ttsConnection = new ServiceConnection() {

            // unbindTtsService runs while ttsService is still set, so its guard passes. After
            // hidePlayer has let the service go, there is nothing left to unregister.
            public void onServiceDisconnected(ComponentName name) {
                Timber.d("onServiceDisconnected");
                unbindTtsService();
                if (ttsService != null) ttsService.unregisterCallback(mediaCallback);
                ttsService = null;
            }

            // Takes the service from the binder, registers the media callback on a Handler of the
            // main thread, activates it, hands it the sentence cursor and sends the current
            // metadata.
            public void onServiceConnected(ComponentName name, IBinder service) {
                Timber.d("onServiceConnected");
                TtsService.TtsBinder binder = (TtsService.TtsBinder) service;
                ttsService = binder.getService();
                ttsService.registerCallback(mediaCallback, new Handler());
                ttsService.setActive(true, null);
                ttsService.setTextProvider(ttsTextProvider);
                updateMediaSessionMetadata();
            }
        };}
    }
    
    /**
     * Keeps the menu so the subscribe item can be updated, and updates it now since the post was
     * loaded before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.swipe_reader, menu);
        optionsMenu = menu;
        updateSubscribeMenuItem();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Pending requests are cancelled and the service stopped only when the activity is really
        // finishing; a recreated activity only gives up its own binding.
        if (isFinishing()) {
            // Cancels queued requests of this screen and of the comments API by their tags.
            VolleyRequestManager.getInstance(getApplicationContext()).getRequestQueue(getApplicationContext()).cancelAll("SwipeReaderActivity");
            VolleyRequestManager.getInstance(getApplicationContext()).getRequestQueue(getApplicationContext()).cancelAll(CommentsApi.REQUEST_TAG);
            if (viewPager != null) {
                viewPager.clearOnPageChangeListeners();
            }
            unbindTtsService();
            ttsConnection = null;
        } else if (ttsBound) {
            // Recreated: the new activity binds again, and the started service keeps playing.
            ttsBound = false;
            // Unregistering first stops the service from calling into this instance's play icon
            // after it is gone.
            if (ttsService != null) ttsService.unregisterCallback(mediaCallback);
            getApplicationContext().unbindService(ttsConnection);
        }
        super.onDestroy();
    }

    /**
     * Each item runs its own action; loyalty and browser also log the feed and post, open a link
     * and then fall through to the default handling. Those two read the feed's title and link.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Feed feed = FeedManager.getFeed(this, currentPost.getFeedId());
        Bundle bundle = new Bundle();
        switch (item.getItemId()) {
            case android.R.id.home:
                // Navigates to the parent screen, then stops speech.
                NavUtils.navigateUpFromSameTask(SwipeReaderActivity.this);
                resetPlayer();
                return true;
            case R.id.action_subscribe_to_feed:
                showSubscribeDialog();
                return true;
            case R.id.action_listen:
                toggleListenControls();
                return true;
            case R.id.action_loyalty:
                bundle.putInt("feed_id", currentPost.getFeedId());
                bundle.putString("feed_title", String.valueOf(feed.title));
                bundle.putInt("post_id", currentPost.getGuid());
                bundle.putString("post_title", String.valueOf(currentPost.getTitle()));
                analytics.logEvent("feed_support", bundle);
                String url = feed.link;
                AppUtils.openUrl(context, url, "", true, "support");
                break;
            case R.id.action_open_in_browser:
                bundle.putInt("feed_id", currentPost.getFeedId());
                bundle.putString("feed_title", String.valueOf(feed.title));
                bundle.putInt("post_id", currentPost.getGuid());
                bundle.putString("post_title", String.valueOf(currentPost.getTitle()));
                analytics.logEvent("feed_browser", bundle);
                AppUtils.openUrl(context, currentPost.getLink(), "", true, "browser");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the add comment button while paused and keeps the service active so speech can
     * continue in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        Button postCommentBtn = findViewById(R.id.AddNewComment);
        if (postCommentBtn != null) {
            postCommentBtn.setVisibility(View.GONE);
        }
        if (ttsService != null) {
            ttsService.setActive(true, null);
        }
    }

    /**
     * Supporters have the banner destroyed and its views removed. When listen mode was on, the
     * player is reopened after the current pass and the service then set inactive.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (AppConfig.isSupporter()) {
            RelativeLayout commentAdLayout = findViewById(R.id.comment_bottom_banner_ad_layout);
            adBannerController.destroy();
            commentAdLayout.removeAllViews();
        }
        Button postCommentBtn = findViewById(R.id.AddNewComment);
        if (postCommentBtn != null) {
            postCommentBtn.setVisibility(View.VISIBLE);
        }
        updateCommentInputView();
        if (listenModeActive != null && listenModeActive) {
            Handler uiHandler = new Handler(getApplicationContext().getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    toggleListenControls();
                    if (ttsService != null) { ttsService.setActive(false, null); }
                }
            });
        }
    }

    /**
     * Both histories and the page position are saved; the current post is found again from the
     * stored guid on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("POST_HISTORY", postHistory);
        savedInstanceState.putSerializable("WEB_HISTORY", webHistory);
        savedInstanceState.putInt("LAST_POSITION", lastPosition);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Sends the composed comment in the background. The JSON holds author name, email and website,
     * the post id and the text, plus a parent only when the send button's reply tag is above -1;
     * for example a tag of 42 adds "parent": 42. Empty text is rejected with a toast.
     */
    public void sendComment(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("post_id", currentPost.getGuid());
        bundle.putInt("feed_id", currentPost.getFeedId());
        bundle.putString("post_title", String.valueOf(currentPost.getTitle()));
        analytics.logEvent("add_comment", bundle);

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        JSONObject postData = new JSONObject();
        String userName = AppConfig.getCommentsDisplayName();
        String userWebsite = AppConfig.getCommentsDisplayWebsite();
        String userEmail = AppConfig.getForumEmail();
        int postID = currentPost.getGuid();
        // Read from the tag that loadPostDetails, cancelComment and the composer set to -1, so a
        // missing tag is not expected.
        int parentID = (int) view.getTag(R.id.commentID);
        String commentText = ((EditText) findViewById(R.id.comment_input)).getText().toString();
        Timber.w("Comment submit: comment is being submitted");

        if (commentText.length() > 0) {
            try {
                postData.put("author_name", userName);
                postData.put("author_email", userEmail);
                postData.put("author_url", userWebsite);
                if (parentID >  -1) {
                    postData.put("parent", parentID);
                }
                postData.put("post", postID);
                postData.put("content", commentText);
                Timber.d("Comment return %s", postData.toString());
                // The input is cleared and the toast shown once the server has answered.
                new CommentPostTask(context).execute(postData.toString());
            } catch (Exception ex) {
            }
        } else {
            Toast.makeText(context, "Comments cannot be empty",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the user's avatar profile page in a browser.
     */
    public void sendToGravatar(View view) {
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getGravatarProfileUrl(context, AppConfig.getEmailHash())));
        context.startActivity(browseIntent);
    }

    /**
     * Identifier of the post on screen.
     */
    PostKey getCurrentPostGuid() {
        return currentPost.getIdentifier();
    }

    /**
     * Click handler that only logs, so a click here is taken without any effect.
     */
    public void doNothing(View view) {
        Timber.d("didNothing: Trapped a click");
    }

    /**
     * Returns the assets of the activity's resources rather than the default.
     */
    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    public void onClickHidePlayer(View view) {
        hidePlayer();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Opens the current post's comments anchor in a browser.
     */
    public void openCommentsInBrowserClick(View view) {
        String postURL = currentPost.getLink();
        String postURLFragment = "#comments";
        AppUtils.openUrl(view.getContext(), postURL + postURLFragment, "", true, "comment");
    }

    /**
     * Snackbar action that starts sign-in.
     */
    private class SignInClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            AppUtils.startSignIn(context);
        }
    }

    /**
     * Posts the comment JSON off the main thread. A null result means the post failed; an empty
     * string covers success, a lost context, cancellation and the test lab case.
     */
    private static class CommentPostTask extends AsyncTask<String, Void, String> {
        /**
         * A weak reference, so a pending post does not keep a closed activity in memory.
         */
        private WeakReference<Context> contextRef;
        private CommentPostTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... params) {
            String returnString = "";
            String postJSONString = params[0];
            Context context = contextRef.get();
            if (context == null) {
                return returnString;
            }
            try {
                if (!isCancelled()) {
                    // In a test lab the comment is only logged, never sent.
                    if (AppUtils.isFirebaseTestLab(context)) {
                        Timber.d("Comment was not submitted. Detected test lab submission. JSON content: %s", postJSONString);
                    } else {
                        // The endpoint URL comes from the config value under this key.
                        String urlstr = AppUtils.getConfigString(context, "mmmCommentsRESTUrl");
                        String response = AppUtils.postJson(urlstr, postJSONString);
                        Timber.d("Comment posted! %s", response);
                    }
                }
            } catch (Exception ex) {
                Timber.e(ex, "Comment post exception");
                return null;
            }
            return returnString;
        }

        /**
         * Updates the screen only when the task was not cancelled and its context still exists.
         * The cast holds because sendComment creates the task with this activity as the context.
         */
        @Override
        protected void onPostExecute(String result) {
            if (!isCancelled()) {
                Context context = contextRef.get();
                if (context == null) {
                    return;
                }
                SwipeReaderActivity activity = ((SwipeReaderActivity)context);
                // A failed post keeps the comment in the input, so it can be sent again.
                if (result == null) {
                    Toast.makeText(context, "Comment could not be sent", Toast.LENGTH_SHORT).show();
                    return;
                }
                ((EditText) activity.findViewById(R.id.comment_input)).setText("");
                Toast.makeText(context, context.getText(R.string.comment_submitted),Toast.LENGTH_SHORT).show();
                activity.findViewById(R.id.comment_RelativeLayout).setVisibility(View.GONE);
                activity.findViewById(R.id.comment_button_send).setTag(R.id.commentID, -1);
            }
        }
    }
}
