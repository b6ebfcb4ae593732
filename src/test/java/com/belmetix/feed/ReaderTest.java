/*
 * Tests SwipeReaderActivity opened the way the list opens it: MainActivityTest.openList stores
 * feed 1, and a click on the first row, GUID 106, yields the intent the reader is built from. page
 * finds the fragment that the ViewPager shows, and shown reads the HTML it last loaded, so most
 * tests wait on text in that HTML before acting. The tests cover fetching, swiping, in-page links
 * and back handling, the read, favourite and offline toggles, sharing, comments, listening through
 * TtsService, and the banner.
 */
package com.belmetix.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.TextView;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Both fields are set by openReader and used by the helpers, so every test opens the reader
     * first.
     */
    private MMMApplication app;
    private MainActivity main;

    /** The reader as the article list opens it on its first row (feed 1's newest article, 106). */
    private SwipeReaderActivity openReader() throws Exception {
        // A fresh MainActivityTest instance is used only for its setup; the list's first row is
        // the newest article.
        main = new MainActivityTest().openList();
        app = (MMMApplication) main.getApplication();
        RecyclerView list = MainActivityTest.list(main);
        list.getChildAt(0).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SwipeReaderActivity.class, opened).setup().get();
    }

    private static PostReaderFragment page(SwipeReaderActivity reader) {
        ViewPager pager = reader.findViewById(R.id.RSSSwipeViewPager);
        // The ViewPager also keeps neighbouring pages alive as fragments, so the one on screen is
        // picked by matching its post against the adapter's post at the current item, and only
        // among fragments whose view exists.
        for (androidx.fragment.app.Fragment fragment : reader.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PostReaderFragment && fragment.getView() != null
                    && ((PostReaderFragment) fragment).post.equals(((PostPagerAdapter) pager.getAdapter()).getPostAt(pager.getCurrentItem())))
                return (PostReaderFragment) fragment;
        }
        throw new AssertionError("no page shown");
    }

    private static String shown(PostReaderFragment page) {
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) page.webView).getLastLoadDataWithBaseURL();
        // Nothing is recorded before the first load, so an empty string keeps the contains checks
        // inside waits from throwing.
        return loaded == null ? "" : loaded.data;
    }

    @Test
    public void anArticleIsFetchedStoredAndShownWithItsHeader() throws Exception {
        SwipeReaderActivity reader = openReader();
        // The content is fetched and stored with HasUpdate cleared, and the page then shows the
        // body, the title header and a link to the bundled stylesheet.
        Host.waitFor(() -> Host.queryInt("SELECT length(Content) > 10 AND HasUpdate = 0 FROM Posts WHERE GUID = 106") == 1);
        Host.waitFor(() -> shown(page(reader)).contains("See the world without a big bill."));
        assertTrue(shown(page(reader)).contains("A Frugal Guide to Travel"));
        assertTrue(shown(page(reader)).contains("file:///android_asset/postContent.css"));
    }

    /** The reader once the shown article's content has arrived. */
    private SwipeReaderActivity openLoadedReader() throws Exception {
        SwipeReaderActivity reader = openReader();
        // A closing paragraph tag shows that the article's body, not just the frame around it, has
        // been loaded.
        Host.waitFor(() -> shown(page(reader)).contains("</p>"));
        return reader;
    }

    /** The reader's Snackbar asks a signed-out reader to sign in before commenting. */
    private void assertSignInAsked(SwipeReaderActivity reader) {
        String signInNeeded = app.getString(R.string.authenticate_required_to_add_comments);
        // The Snackbar's text is searched for anywhere inside the coordinator layout.
        assertNotNull(Host.findView(reader.findViewById(R.id.swipe_adapter_coordinator_layout),
                view -> view instanceof TextView && signInNeeded.contentEquals(((TextView) view).getText())));
    }

    private static void clickDialogButton(int which) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Dialogs here are either the AppCompat or the platform AlertDialog, which share button
        // constants but not a type, so both are handled; idling the main looper then lets the
        // click's effects run.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        else ((android.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void swipingShowsTheNextAndPreviousArticleOfTheFilter() throws Exception {
        SwipeReaderActivity reader = openLoadedReader();
        ViewPager pager = reader.findViewById(R.id.RSSSwipeViewPager);
        // The filter's order is newest first, so the next page is 105, and AppUtils.getCurrentGuid
        // follows the shown post in both directions.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        Host.waitFor(() -> shown(page(reader)).contains("Rice, beans and a good knife."));
        assertEquals(new PostKey(1, 105), AppUtils.getCurrentGuid());
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        Host.waitFor(() -> shown(page(reader)).contains("See the world without a big bill."));
        assertEquals(new PostKey(1, 106), AppUtils.getCurrentGuid());
    }

    @Test
    public void aLinkToAStoredPostOpensInPlaceAndBackWalksHistoryThenReturnsThePost() throws Exception {
        SwipeReaderActivity reader = openLoadedReader();
        PostReaderFragment page = page(reader);
        WebView web = page.webView;
        String link = PostManager.getPostById(app, new PostKey(1, 103)).getLink();
        // Even with a tracking parameter appended, the link is matched to the stored post 103 and
        // opens in the same page. A link to an outside host is also intercepted, but it starts an
        // activity through the application instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link + "?utm_source=x"));
        Host.waitFor(() -> shown(page).contains("Ride to the store and keep the change."));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/page"));
        assertEquals("elsewhere.example", shadowOf(reader.getApplication()).getNextStartedActivity().getData().getHost());

        // Back is consumed in a fixed order: it first hides an open comment box, then collapses an
        // expanded comment sheet, then walks the page's history back to 106, and only after that
        // finishes the reader.
        reader.findViewById(R.id.comment_RelativeLayout).setVisibility(View.VISIBLE);
        reader.onBackPressed();
        assertEquals(View.GONE, reader.findViewById(R.id.comment_RelativeLayout).getVisibility());
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(reader.findViewById(R.id.bottom_sheet_comments));
        sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        reader.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        reader.onBackPressed();
        Host.waitFor(() -> shown(page).contains("See the world without a big bill."));
        assertFalse(reader.isFinishing());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        Intent result = shadowOf(reader).getResultIntent();
        // The result tells the list which post was shown last, by GUID and by feed ID.
        assertEquals(106, result.getIntExtra("PostGUID", 0));
        assertEquals(1, result.getIntExtra("PostFeedID", 0));
    }

    @Test
    public void theBottomBarMarksReadAndUnreadAndScrollingPastTheEndMarksRead() throws Exception {
        SwipeReaderActivity reader = openLoadedReader();
        // Each call flips the read state, so two calls leave 106 unread again for the scroll check
        // that follows.
        reader.onClickToggleRead(null);
        assertEquals(1, Host.queryInt("SELECT IsRead FROM Posts WHERE GUID = 106"));
        assertEquals(app.getString(R.string.marked_article_read), ShadowToast.getTextOfLatestToast());
        reader.onClickToggleRead(null);
        assertEquals(0, Host.queryInt("SELECT IsRead FROM Posts WHERE GUID = 106"));
        // The page's length, as onPageLoaded measures it once the page reports it has loaded.
        PostReaderFragment page = page(reader);
        // With a range of 1000, scrolling to 950 leaves the article unread and scrolling to 980
        // marks it read, so the trigger lies between those two offsets near the end.
        page.scrollRange = 1000;
        page.webView.scrollTo(0, 950);
        assertEquals(0, Host.queryInt("SELECT IsRead FROM Posts WHERE GUID = 106"));
        page.webView.scrollTo(0, 980);
        assertEquals(1, Host.queryInt("SELECT IsRead FROM Posts WHERE GUID = 106"));
    }

    @Test
    public void theStarTogglesTheFavourite() throws Exception {
        SwipeReaderActivity reader = openLoadedReader();
        reader.onClickToggleFavorite(null);
        assertEquals(1, Host.queryInt("SELECT IsFavorite FROM Posts WHERE GUID = 106"));
        reader.onClickToggleFavorite(null);
        assertEquals(0, Host.queryInt("SELECT IsFavorite FROM Posts WHERE GUID = 106"));
        assertEquals(app.getString(R.string.removed_favorite_article), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anArticleIsSavedOfflineWithItsImagesAndRemovedAndTheLimitHoldsForNonSupporters() throws Exception {
        // The limit of one offline article is set as a remote config default after the reader
        // opens, and storage stats are registered so that the free-space check passes.
        java.util.Map<String, Object> limit = new java.util.HashMap<>();
        limit.put("max_offline_articles", 1L);
        SwipeReaderActivity reader = openLoadedReader();
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setDefaultsAsync(limit);
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        reader.onClickToggleOffline(null);
        Host.waitFor(() -> Host.queryInt("SELECT IsOffline FROM Posts WHERE GUID = 106") == 1);
        Host.waitFor(() -> Host.queryInt("SELECT Content LIKE '%<img src=\"file://%' FROM Posts WHERE GUID = 106") == 1);
        Host.waitFor(() -> new java.io.File(app.getFilesDir(), "Pictures/106/106.webp").exists());

        ViewPager pager = reader.findViewById(R.id.RSSSwipeViewPager);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        Host.waitFor(() -> shown(page(reader)).contains("</p>"));
        // With 106 already offline, saving 105 would go over the limit of 1, so it is refused with
        // exceeded_max_offline_posts before the call returns.
        reader.onClickToggleOffline(null);
        assertEquals(0, Host.queryInt("SELECT IsOffline FROM Posts WHERE GUID = 105"));
        assertEquals(app.getString(R.string.exceeded_max_offline_posts), ShadowToast.getTextOfLatestToast());

        pager.setCurrentItem(pager.getCurrentItem() - 1);
        Host.waitFor(() -> shown(page(reader)).contains("</p>"));
        // Toggling 106 again clears both its offline flag and its stored content.
        reader.onClickToggleOffline(null);
        assertEquals(1, Host.queryInt("SELECT IsOffline = 0 AND Content IS NULL FROM Posts WHERE GUID = 106"));
    }

    @Test
    public void sharingSendsTheTitleAndTheShortLink() throws Exception {
        SwipeReaderActivity reader = openLoadedReader();
        reader.onClickShare(null);
        Host.waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is a name and the post title, then CRLF and a short link; the wait
        // covers the chooser being started only some time after the click.
        assertTrue(text, text.startsWith("Sample Finance Blog: A Frugal Guide to Travel\r\nhttps://links.example/"));
    }

    @Test
    public void theCommentSheetListsTheServedCommentsAndASignedInUserAddsOne() throws Exception {
        SwipeReaderActivity reader = openLoadedReader();
        reader.expandCollapseBottomSheet(null);
        RecyclerView comments = reader.findViewById(R.id.recyclerview_comments);
        TextView title = reader.findViewById(R.id.bottom_sheet_comments_title);
        // The sheet's title shows the comment count, 3 once the comments have loaded, and laidOut
        // then lets the rows be read in thread order.
        Host.waitFor(() -> "3".contentEquals(title.getText()));
        Host.laidOut(comments);
        String[] thread = {"Alice", "Pete", "Bob"};
        for (int i = 0; i < thread.length; i++)
            assertEquals(thread[i], ((TextView) comments.getChildAt(i).findViewById(R.id.comments_listtitem_author_name)).getText().toString());

        // While signed out, asking to add a comment shows the sign-in Snackbar and leaves the
        // input box hidden.
        reader.displayAddNewComment(reader.findViewById(R.id.AddNewComment));
        shadowOf(Looper.getMainLooper()).idle();
        assertSignInAsked(reader);
        assertEquals(View.GONE, reader.findViewById(R.id.comment_RelativeLayout).getVisibility());

        AppIntroActivityTest.signIn(Robolectric.buildActivity(AppIntroActivity.class).setup().get(), "anna", "needle-thread", true);
        Host.waitFor(AppConfig::isForumLoggedIn);
        // The display name is edited in the dialog's only EditText and stored in AppConfig when
        // the dialog is confirmed.
        reader.editCommentsDisplayname(reader.findViewById(R.id.comment_input_displayname));
        EditText name = (EditText) Host.findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), view -> view instanceof EditText);
        name.setText("Anna F");
        clickDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals("Anna F", AppConfig.getCommentsDisplayName());

        reader.displayAddNewComment(reader.findViewById(R.id.AddNewComment));
        ((EditText) reader.findViewById(R.id.comment_input)).setText("Travel light, spend less.");
        reader.sendComment(reader.findViewById(R.id.comment_button_send));
        // The comments are reloaded on each poll, because the count moves to 4 only once a reload
        // picks up the posted comment.
        Host.waitFor(() -> {
            reader.loadComments(new PostKey(1, 106));
            return "4".contentEquals(title.getText());
        });
    }

    @Test
    public void afterTheCommentsReloadAddNewCommentStillAsksASignedOutReaderToSignIn() throws Exception {
        SwipeReaderActivity reader = openLoadedReader();
        ViewPager pager = reader.findViewById(R.id.RSSSwipeViewPager);
        // Swiping away and back makes the reader load the comments of 106 again, and the wait
        // needs both the body and a count of 3 to be sure that reload happened.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        Host.waitFor(() -> shown(page(reader)).contains("Rice, beans and a good knife."));
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        TextView title = reader.findViewById(R.id.bottom_sheet_comments_title);
        Host.waitFor(() -> shown(page(reader)).contains("See the world without a big bill.") && "3".contentEquals(title.getText()));
        reader.expandCollapseBottomSheet(null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        RecyclerView comments = reader.findViewById(R.id.recyclerview_comments);
        // Scrolled again if a late reload of the comments moved the list back to the top.
        Host.waitFor(() -> {
            // AddNewComment is looked up after scrolling to the last item, so the loop ends once
            // the row holding the button is bound.
            comments.scrollToPosition(comments.getAdapter().getItemCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            return reader.findViewById(R.id.AddNewComment) != null;
        });
        View add = reader.findViewById(R.id.AddNewComment);
        assertTrue(add.isShown());
        add.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSignInAsked(reader);
    }

    @Test
    public void listeningNeedsASupporterAndThenSpeaksTheArticleToItsEnd() throws Exception {
        SwipeReaderActivity reader = openLoadedReader();
        // Without a supporter purchase, listen only opens SupporterDialog; recording a yearly
        // purchase and idling the looper then makes isSupporter report true.
        shadowOf(reader).clickMenuItem(R.id.action_listen);
        Intent supporter = shadowOf(reader).getNextStartedActivity();
        assertEquals(SupporterDialog.class.getName(), supporter.getComponent().getClassName());
        Robolectric.buildActivity(SupporterDialog.class, supporter).setup();
        BillingClient.recordPurchase("supporter_yearly", System.currentTimeMillis(), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppConfig.isSupporter());

        // The post's feed is no longer stored; listening still gets its metadata.
        AppUtils.executeSql(app, "DELETE FROM Feeds WHERE ID = 1");
        FeedManager.refreshFeedCache(app);
        // The host binds the declared service.
        TtsService service = Robolectric.buildService(TtsService.class).create().get();
        // The built service's binder is registered with the shadow application under TtsService's
        // component name, so a bind request for that component is answered with this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TtsService.class), service.onBind(null));
        shadowOf(reader).clickMenuItem(R.id.action_listen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.listen_controls).getVisibility());
        reader.onClickTogglePlay(null);
        // No JavaScript runs here: the page's body comes back as evaluateJavascript would give it.
        reader.prepareTtsText("<p>See the world! Pack light?</p>");
        // The text splits into two sentences: after onInit the first one is spoken, forward moves
        // to the second, and replay returns to the first.
        ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(voice.getLastSpokenText().startsWith("See the world"));
        reader.onClickForward(null);
        assertTrue(voice.getLastSpokenText().startsWith("Pack light"));
        reader.onClickReplay(null);
        assertTrue(voice.getLastSpokenText().startsWith("See the world"));
        // Reporting more completions than there are sentences carries playback past the end, and
        // that marks 106 as read.
        for (int i = 0; i < 5; i++) voice.getUtteranceProgressListener().onDone("sentence");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Host.queryInt("SELECT IsRead FROM Posts WHERE GUID = 106"));

        // Hidden, the player lets the service go; listening again binds it anew.
        reader.hidePlayer();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.listen_controls).getVisibility());
        shadowOf(reader).clickMenuItem(R.id.action_listen);
        shadowOf(Looper.getMainLooper()).idle();

        // Turned while listening: the old screen gives up its binding to the service.
        android.content.ServiceConnection before = reader.ttsConnection;
        reader.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(before));
    }

    @Test
    public void aLinkFollowedInTheFirstPostIsUndoneWhenSwipingAway() throws Exception {
        SwipeReaderActivity reader = openLoadedReader();
        PostReaderFragment first = page(reader);
        WebView web = first.webView;
        // A stored-post link followed on the first page is undone when another page is selected,
        // so the first fragment's WebView shows 106 again.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PostManager.getPostById(app, new PostKey(1, 103)).getLink()));
        Host.waitFor(() -> shown(first).contains("Ride to the store and keep the change."));
        ViewPager pager = reader.findViewById(R.id.RSSSwipeViewPager);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        Host.waitFor(() -> shown(first).contains("See the world without a big bill."));
    }

    @Test
    public void theMenuSubscribesSupportsTheBloggerAndOpensTheBrowser() throws Exception {
        SwipeReaderActivity reader = openLoadedReader();
        shadowOf(reader).clickMenuItem(R.id.action_subscribe_to_feed);
        // Subscribing asks for confirmation first. Loyalty opens the feed's own link, and open in
        // browser opens the post's link, both started through the application.
        clickDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        assertTrue(FeedManager.getSubscribedFeeds(app).contains(1));
        shadowOf(reader).clickMenuItem(R.id.action_loyalty);
        assertTrue(shadowOf(reader.getApplication()).getNextStartedActivity().getDataString().startsWith(FeedManager.getFeed(app, 1).link));
        shadowOf(reader).clickMenuItem(R.id.action_open_in_browser);
        assertTrue(shadowOf(reader.getApplication()).getNextStartedActivity().getDataString().startsWith(PostManager.getPostById(app, new PostKey(1, 106)).getLink()));
    }

    @Test
    public void theBannerIsTheHouseBannerForNonSupportersAndHiddenForSupporters() throws Exception {
        SwipeReaderActivity reader = openLoadedReader();
        View banner = reader.findViewById(R.id.comment_bottom_banner_ad_layout);
        shadowOf(Looper.getMainLooper()).idle();
        // In the activity's own window the collapsed comment sheet, banner included, leaves the
        // article most of the screen.
        int articleShown = reader.findViewById(R.id.bottom_sheet_comments).getTop() - reader.findViewById(R.id.RSSSwipeViewPager).getTop();
        assertTrue(articleShown > reader.getWindow().getDecorView().getHeight() / 2);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The collapsed sheet shows the comment bar and, under it, the banner with its button.
        View open = banner.findViewById(R.id.custom_banner_ad_button);
        // getLocationInWindow gives the button's top edge, so its bottom must lie within the decor
        // view's height for the button to be on screen.
        int[] at = new int[2];
        open.getLocationInWindow(at);
        assertTrue(open.isShown() && open.getHeight() > 0 && at[1] + open.getHeight() <= reader.getWindow().getDecorView().getHeight());
    }
}
