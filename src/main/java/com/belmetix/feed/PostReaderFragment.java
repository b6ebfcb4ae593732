/*
 * Shows one feed post in a WebView and tracks reading progress. onCreateView takes the PostKey
 * from saved state or arguments and starts FetchPostTask. The task reads the post off the UI
 * thread, fetches and stores full content when it is short or flagged as updated, then calls
 * loadPost. loadPost writes a generated page whose script calls back through JsBridge;
 * onPageLoaded then measures scrollRange, restores the scroll and may mark a short post read.
 * Scrolling past 96% marks longer posts read. The active post's scroll percentage is saved on
 * pause and restored on the next load.
 */
package com.belmetix.feed;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class PostReaderFragment extends Fragment {

    private PostReaderFragment self;
    PostKey post;
    ObservableWebView webView;
    boolean loadingFinished;
    boolean redirected;
    FirebaseAnalytics analytics;

    /**
     * Exposed to the page under the name "Android"; WebView calls its method on a background
     * thread, so the method only posts onPageLoaded to the view's UI thread.
     */
    private class JsBridge {
        Context context;
        JsBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void finishedLoading() {
            // This method is called for detecting whether the page is loaded
            Timber.d("fromJavascript: called from javascript");

            //  runs in another thread and does not have access to the UI
            webView.post(new Runnable() {
                @Override
                public void run() {
                    onPageLoaded();
                }
            });
        }
    }

    /**
     * Static with a WeakReference, so a running task does not keep a destroyed fragment alive; it
     * checks isCancelled between the slow steps because onDestroy cancels it.
     */
    private static class FetchPostTask extends AsyncTask<PostKey, Void, RssPost> {
        private WeakReference<PostReaderFragment> fragmentRef;

        @Override
        protected RssPost doInBackground(PostKey... keys) {
            // Returns null when cancelled before starting or when the fragment is already gone;
            // onPostExecute ignores a null result.
            if (isCancelled()) return null;

            PostReaderFragment fragment = fragmentRef.get();
            if (fragment == null) return null;

            Context context = fragment.getContext();
            RssPost post = PostManager.getPostById(context, keys[0]);
            if (isCancelled()) return post;

            Feed feed = FeedManager.getFeed(context, post.getFeedId());
            String feedLink = "";
            if (feed != null) feedLink = feed.contentUrl;
            Timber.w("fragment_fetchPostTask: %s %s %s", post.getIdentifier(), post.getTitle(), post.getPageUrl(feedLink));
            // Full content is fetched only when online and the stored content is under 10
            // characters or marked as updated; otherwise the stored post is returned unchanged.
            if ((post.getContent().length() < 10 || post.hasUpdate()) && AppUtils.isNetworkConnected(context)) {
                Timber.d("swipefragment: using feedLink: %s", post.getPageUrl(feedLink));
                if (!isCancelled()) {
                    post = PostManager.fetchContent(context, post); // retrieves the full page;
                    // Writes the fetched content back to the Posts row and clears HasUpdate, so
                    // the next load skips the network; posts without a positive GUID are not
                    // stored.
                    if (!isCancelled() && post.getGuid() != null && post.getGuid() > 0) {
                        ArticlesDbHelper dbHelper = new ArticlesDbHelper(context);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.clear();
                        values.put("Content", post.getContent());
                        values.put("HasUpdate", false);
                        db.update("Posts", values, "FeedID = " + post.getFeedId() + " AND GUID =  " + post.getGuid().toString(), null);
                        db.close();
                        dbHelper.close();
                    }
                }
                // Within this branch, offline posts also start PostManager's offline task for
                // their identifier.
                if (post.isOffline()) {
                    PostManager postManager = new PostManager();
                    postManager.startOfflineTask(context, post.getIdentifier());
                }
            }
            return post;
        }

        /**
         * Runs on the UI thread and loads the page only when the fragment still exists, the post
         * has a GUID and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(RssPost post) {
            PostReaderFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            if (post != null && post.getGuid() != null && !isCancelled())
                fragment.loadPost(post.getIdentifier());
        }

        private FetchPostTask(PostReaderFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }
    }

    private FetchPostTask fetchTask;
    public RssPostRef swipeState;
    RssPost postData;
    private Context context;
    private FeedManager contentStore;
    boolean restoreScroll = false;
    /**
     * -1 means not yet measured. onPageLoaded sets it to the scrollable distance left after a
     * 150-pixel margin, and a value below -1 means the content is shorter than the view.
     */
    int scrollRange = -1;
    boolean markedRead = false;
    /**
     * Set when the post should be marked read as soon as it proves short; it is cleared by a new
     * load and after the post is marked.
     */
    boolean pendingMarkRead = false;

    /**
     * Percentage of content height scrolled past the view top; with top 0, content height 2000 and
     * scrollY 500 it returns 25, and it returns 0 while the height is unknown.
     */
    int scrollPercent(WebView view) {
        int yTop = view.getTop();
        int h = view.getContentHeight();
        int y = view.getScrollY();
        return (h > 0) ? (y - yTop)*100/h : 0;
    }

    /**
     * Inverse of scrollPercent: with top 0 and content height 2000, 25 percent gives 500; it
     * returns 0 before the content height is known.
     */
    int scrollYForPercent(WebView view, int percent) {
        float h = view.getContentHeight() - view.getTop();
        return (h > 0) ? Math.round(view.getTop() + h * percent / 100) : 0;
    }

    /**
     * True only when this fragment's key equals the current GUID; saving and restoring the scroll
     * apply only to that post.
     */
    boolean isActivePost() {
        if (post != null) return post.equals(AppUtils.getCurrentGuid());
        return false;
    }

    /**
     * Loads the post's content into the WebView.
     * Completion of the page load is reported back from the page's JavaScript.
     * @param postID the post to load into the fragment.
     */
    public void loadPost(PostKey postID) {
        post = postID;
        // FetchPostTask calls this only after storing any fetched content, so this synchronous
        // read sees the fresh version.
        postData = PostManager.getPostById(context, post);
        Timber.d("fragment_loadWBFromPost: %s", postData.getTitle());

        boolean largeFonts = AppUtils.getPreferenceBoolean("PREF_USE_LARGE_FONTS", false);
        String extraCss = (largeFonts) ?
                "<style>\n" +
                "body {\n" +
                "                font-size: x-large !important;\n" +
                "            }\n" +
                "            </style>" : "";
        String bodyCss = "<html><head><link rel=\"stylesheet\" href=\"file:///android_asset/postContent.css\" type=\"text/css\" media=\"all\">" + extraCss + "</head>";
        String content = postData.getContent();
        // Content under 10 characters is treated as missing and replaced by a notice. Only real
        // content gets the script that calls finishedLoading 500 ms after DOMContentLoaded, so
        // onPageLoaded never runs for the notice page.
        if (content.length() < 10) {
            content = "<h4>Article is not available.</h4>";
            if (!AppUtils.isNetworkConnected(context))
                content += "<h4>Internet connection not found. </h4>";
        } else
            bodyCss += "<script>document.addEventListener('DOMContentLoaded', function() {\n" +
                    "   setTimeout(function () \n { Android.finishedLoading(); }, 500);\n" +
                    "}, false);</script>";
        String formattedDate = AppUtils.formatSqlDateShort(postData.getPubDate());
        Feed feed = FeedManager.getFeed(context, postData.getFeedId());
        String feedIconPath = (feed != null) ? "file://" + FeedManager.getFeedIconPath(context, feed.id) : "";
        // The lead image appears only for feeds with sortOrder 1 whose post has an image style and
        // is not offline. Every value placed into the markup passes through htmlText, and %%
        // yields a literal percent sign in the format.
        boolean hasImageStyle = feed != null && feed.sortOrder == 1 && postData.hasImageStyle();
        String imgLink = (hasImageStyle && !postData.isOffline()) ? String.format("<img src=\"%s\" style=\"width:100%%;padding-top:6px;\" />", htmlText(postData.getImageUrl())) : "";
        String bodyHeader = String.format(  // header with feed logo, date and title
                "<body><div class=\"articleHeader\">" +
                        "<img src=\"%s\" style=\"height:25%%;border-radius: 18px; max-height: 125px;object-fit:contain\"><br>%s<span style=\"visibility:hidden\">. </span>" +
                        "<br>%s<span style=\"visibility:hidden\">. </span></div>" +
                        "<div class=\"bodyReplacement\">%s",
                htmlText(feedIconPath), htmlText(formattedDate), htmlText(postData.getTitle()), imgLink);
        String bodyFooter = "<br/><br/><br/></div></body></html>";

        webView.loadDataWithBaseURL("", bodyCss + bodyHeader + content + bodyFooter, "text/html", "UTF-8", null);
        // Resets the measurement and read flags for the new post; onPageLoaded and the scroll
        // callback set them again.
        scrollRange = -1;
        markedRead = false;
        pendingMarkRead = false;
    }

    /**
     * Escapes HTML special characters; null becomes an empty string, so no "null" text reaches the
     * page.
     */
    private static String htmlText(String value) {
        return (value == null) ? "" : TextUtils.htmlEncode(value);
    }

    /**
     * Keeps the swipe state so that onPageLoaded can restore its absolute scrollY instead of a
     * saved percentage.
     */
    public void loadSwipePost(RssPostRef state) {
        swipeState = state;
        loadPost(swipeState.post.getIdentifier());
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_post_reader, container, false);
        context = rootView.getContext();
        contentStore = new FeedManager();
        self = this;
        analytics = FirebaseAnalytics.getInstance(context);

        Bundle args = getArguments();
        scrollRange = -1;
        markedRead = false;
        pendingMarkRead = false;

        // The post comes from the saved state or from the fragment arguments
        int[] postID = new int[] {};
        // Saved state takes precedence over the arguments; a missing array or one of the wrong
        // length leaves post null.
        if (savedInstanceState != null)
            postID = savedInstanceState.getIntArray("SWIPE_FRAG_POSTID");
        else if (args != null)
            postID = args.getIntArray("postID");

        if (postID != null && postID.length == 2)
            post = new PostKey(postID[0], postID[1]);
        if (post == null) {
            Timber.e("Start debugging here");
        }
        Timber.d("SwipeFrag_onCreateView: In Fragment loading %s", post);

        int prefInt = AppUtils.getPreferenceInt("most_recent_scroll_position_webview", 0);
        // A restore is requested only when a nonzero percentage was saved and this fragment shows
        // the current post.
        if (prefInt > 0) {
            if (isActivePost())
                restoreScroll = true;
        }

        // The task starts before the WebView is set up, but its onPostExecute runs on the UI
        // thread, so loadPost cannot run until this method has returned and webView is assigned.
        fetchTask = new FetchPostTask(self);
        fetchTask.execute(post);

        webView = rootView.findViewById(R.id.post_webview);
        webView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(ContextCompat.getColor(context, R.color.tan));
        webView.setBackgroundResource(R.color.tan);

        final WebSettings webSettings = webView.getSettings();
        // Registered under "Android", the name that the injected script calls.
        webView.addJavascriptInterface(new JsBridge(context), "Android");

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSupportZoom(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            @Override
            public void onScrolled(int l, int t) {
                // Converts the top offset into a percentage of scrollRange; with scrollRange 1650
                // and t 1600 it gives 97, which exceeds 96 and marks the post read once. Before
                // measurement, scrollRange is -1 and pos stays 0.
                int pos = (scrollRange > 0) ? Math.round(100 * t / (float) scrollRange) : 0;
                if (!markedRead && pos > 96) {
                    markedRead = true;
                    Timber.d("content_length_check_fs: marking current post read from scroll");
                    markPostRead();
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            // Together with shouldOverrideUrlLoading, these flags tell a finished load from a
            // redirect: a redirect sets redirected before the finish, so loadingFinished stays
            // false and the redirect flag is cleared instead.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!redirected) {
                    loadingFinished = true;
                    Timber.d("pageLoad: onPageFinished redirect is false and loadingFinished is now true %s", postData.getTitle()) ;
                }
                if(!loadingFinished) {
                    redirected = false;
                    Timber.d("pageLoad: onPageFinished loadingFinished is false and redirect is now false %s", postData.getTitle());
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A new page start also clears retryScheduled, so onPageLoaded may retry once for
                // this page.
                loadingFinished = false;
                retryScheduled = false;
                Timber.d("pageLoad: onPageStarted loadingFinished is now false %s", postData.getTitle());
            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Load errors are logged to analytics only while online, keyed by post identifier
                // and failing URL.
                if (AppUtils.isNetworkConnected(context)) {
                    Timber.e("webview_onReceivedError in %s: error retrieving: %s", postData.getIdentifier(), request.getUrl().toString());
                    Bundle params = new Bundle();
                    params.putString("url", String.format("%s : %s", postData.getIdentifier(), request.getUrl().toString()));
                    analytics.logEvent("file_not_found", params);
                }
            }

            // Always returns true, so the WebView never navigates on its own, and the host must be
            // a SwipeReaderActivity. Links that match a stored post with a positive GUID and feed
            // id load inside the reader through a new FetchPostTask and the activity's web
            // history, and the saved scroll position is reset. Other valid URLs open through an
            // external ACTION_VIEW intent with the UTM-tagged URI.
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {

                ((SwipeReaderActivity)context).hidePlayer();

                if (!loadingFinished) {
                    Timber.d("pageLoad: shouldOverrideUrlLoading redirect is now true %s", postData.getTitle()) ;
                    redirected = true;
                }
                loadingFinished = false;
                Timber.d("pageLoad: shouldOverrideUrlLoading loadingFinished is now false %s", postData.getTitle()) ;

                RssPost newPost = PostManager.getPostByLink(context, url, true);
                if (newPost.getGuid() > 0 && newPost.getFeedId() > 0) {
                    fetchTask = new FetchPostTask(self);
                    fetchTask.execute(newPost.getIdentifier());
                    Timber.w("shouldOverrideURL: %s", "resetting scroll position webview");
                    AppUtils.setPreferenceInt("most_recent_scroll_position_webview", 0);
                    swipeState = null;
                    ((SwipeReaderActivity)getContext()).loadPostFromWebHistory(new RssPostRef(newPost, view.getScrollX(), view.getScrollY()));
                }  else if (URLUtil.isValidUrl(url)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, AppUtils.buildDefaultUtmUri(url));
                        view.getContext().startActivity(intent);
                    } catch (Exception ex) {
                        Timber.e(ex, "failed when attempting to open %s", AppUtils.buildDefaultUtmUri(url));
                    }
                }
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Detaches the scroll callback and cancels a running fetch with interrupt, so neither
        // reaches this fragment after destruction.
        if (webView != null) webView.setOnScrollChangedCallback(null);
        if (fetchTask != null) {
            fetchTask.cancel(true);
            Timber.d("Cancelled FetchPostTask in onDestroy");
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.d("fragment_onPause: Pausing fragment %s", post);
        // Only the active post saves its position, and only once its content height is known, so a
        // blank page cannot overwrite the saved percentage with 0.
        if (isActivePost()) {
            if (webView.getContentHeight() > 0) {
                Timber.d("SwipeFragmentOnPause: Setting scroll position preference webview");
                AppUtils.setPreferenceInt("most_recent_scroll_position_webview", scrollPercent(webView));
            } else
                Timber.d("SwipeFragmentOnPause: Did not set scroll position. ContentHeight = 0");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isActivePost()) {
            Timber.d("fragment_isActivePost: %s", post);
            restoreScroll = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putIntArray("SWIPE_FRAG_POSTID", post.toIntArray());
        super.onSaveInstanceState(outState);
    }

    /**
     * Requires the host to be a SwipeReaderActivity; before onCreateView sets context, it does
     * nothing.
     */
    void markPostRead() {
        if (context != null) {
            SwipeReaderActivity activity = ((SwipeReaderActivity) context);
            PostManager.setPostRead(context, analytics, postData, true);
            activity.onPostMarkedRead(postData.getIdentifier());
        }
    }

    private boolean retryScheduled = false;

    void onPageLoaded() {
        // Scrollable distance minus a 150-pixel margin; with a scroll range of 3000 and a view
        // height of 1200 it is 1650, while content shorter than the view gives a value below -1.
        scrollRange = webView.getVerticalScrollRange() - 150 - webView.getHeight();
        if (webView.getContentHeight() > 0) {
            // Marks the retry as used, so a later zero height does not schedule another attempt.
            retryScheduled = true;
            Timber.d("contentHeight: %d for postScrollHeight is %d for %s and postViewHeight is %d with postVerticalScrollRange of %d", webView.getContentHeight(), this.scrollRange, postData.getTitle(), webView.getHeight(), webView.getVerticalScrollRange());
            int scrollY = 0;
            // A requested restore uses the saved percentage once; otherwise the swipe state
            // supplies an absolute scrollY, and with neither the page scrolls to the top.
            if (restoreScroll) {
                restoreScroll = false;
                int prefInt = AppUtils.getPreferenceInt("most_recent_scroll_position_webview", 0);
                scrollY = scrollYForPercent(webView, prefInt);
            } else if (swipeState != null)
                scrollY = swipeState.scrollY;
            webView.scrollTo(0, scrollY);
            // The host must be a SwipeReaderActivity; the short-post check runs when it was
            // requested earlier or when this is the activity's current post.
            if (pendingMarkRead || ((SwipeReaderActivity)context).getCurrentPostGuid().equals(postData.getIdentifier())) markShortPostRead();
        } else if (!retryScheduled) {
            retryScheduled = true;
            Timber.w("Content Height was 0 for %s and postViewHeight is %d with postVerticalScrollRange of %d. Attempting second try.", postData.getTitle(), webView.getHeight(), webView.getVerticalScrollRange());
            (new Handler()).postDelayed(new Runnable() {
                @Override public void run() { PostReaderFragment.this.onPageLoaded(); }
            }, 1000);
        } else
            Timber.e("Failed to load content inside pageIsLoaded for %s", postData.getTitle());
    }

    public void markShortPostRead() {
        // Records the request so that a later onPageLoaded repeats it; the post is marked
        // immediately only when scrollRange shows content shorter than the view, since -1 means it
        // has not been measured yet.
        pendingMarkRead = true;
        if (scrollRange < -1) {
            Timber.d("content_length_check_fs: content was short. marking post read. %s %s", postData.getIdentifier(), postData.getTitle());
            markPostRead();
            pendingMarkRead = false;
        }
    }
}
