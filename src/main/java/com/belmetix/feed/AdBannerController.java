/*
 * Fills a RelativeLayout banner slot with either a network banner ad or an in-app promotional
 * banner, with a clickable text line as a fallback. initAds builds the fallback TextView. It then
 * either hands off to setupAppBanner for the house unit, or creates an AdView sized to the screen
 * width and posts loadAd after a delay; the ad listener shows the next affiliate line on failure
 * and hides it on success. The in-app banner swaps its icon and caption every baseDelay ms through
 * scheduleBannerRotation, keyed to currentPost, and after three rounds becomes a "Support <feed>"
 * banner. Remote config supplies the affiliate list and the subscribe message, and supporters get
 * no banner at all.
 */
package com.belmetix.feed;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.Random;

import org.json.JSONArray;

import timber.log.Timber;

class AdBannerController {
    private RelativeLayout container;
    private AdView adView;
    private TextView affiliateText;
    private View bannerView;
    FirebaseAnalytics analytics;
    /**
     * Position in affiliates of the line being shown. The value -1 marks that the subscribe
     * message is showing, which makes a click on the text open the subscribe screen.
     * nextAffiliateText increments before reading, so with three entries and a start of 0 the
     * lines shown are 1, 2, 0, 1 and so on.
     */
    private int affiliateIndex = 0;
    /**
     * Filled lazily by loadAffiliates. Each kept entry is an array with more than four elements,
     * read as [0] sponsor, [2] URL and [4] headline.
     */
    private JSONArray affiliates;
    /**
     * retryCount counts rotation rounds since the last reset, and each round compares retryCount *
     * baseDelay with maxDelay. With these values the rounds give 10000, 20000 and 30000, which
     * rotate the banner, then 40000, which exceeds 30000 and switches to the support banner.
     */
    private int retryCount = 0;
    private int baseDelay = 10000;
    private int maxDelay = 30000;
    /**
     * Parallel to adTexts: one index picks both the icon and its caption, so the two arrays must
     * keep the same length and order.
     */
    private int[] iconResIds = new int[]{R.drawable.ic_headset_white_24dp,
            R.drawable.ic_cloud_done_black_24dp, R.drawable.ic_block_white_24dp,
            R.drawable.ic_sync_white_24dp, R.drawable.ic_favorite_border_black_24dp};
    private String[] adTexts = new String[]{"Text to Speech", "Unlimited Offline",
            "Ad-free Experience", "Device Synchronization", "Gratitude & Love!"};
    /**
     * Last index returned by pickRandomIndex, so the next pick can avoid showing the same item
     * twice in a row.
     */
    private int lastRandomIndex = -1;

    private boolean adLoaded = false;
    /**
     * Post the in-app banner belongs to. Rotation rounds go on only while their key is this very
     * object, so replacing it (in setupAppBanner or destroy) ends any chain already posted.
     */
    private PostKey currentPost = new PostKey(1, 0);

    private String[] supportTexts = new String[]{
            "Show your support!",
            "Show your gratitude!",
            "Show your love!",
            "Be supportive!",
            "Let them know!",
            "Click here!",
            "Show that you care!",
            "Thank the author!"
    };

    /**
     * Called from the listener's onAdFailedToLoad. An empty string still makes the text view visible,
     * with no text.
     */
    private void showAffiliateText() {
        // The markup is assembled from remote-config values; fromHtml turns its anchor into a link
        // span.
        Spanned spanned = Html.fromHtml(nextAffiliateText());
        Timber.d(spanned.toString());
        affiliateText.setText(spanned);
        affiliateText.setVisibility(View.VISIBLE);
    }

    /**
     * An empty content URL builds a request without one. A null one throws.
     */
    private void loadAdRequest(String contentUrl) {
        AdRequest adRequest;
        if (contentUrl.isEmpty()) {
            adRequest = new AdRequest.Builder().build();
        } else {
            adRequest = new AdRequest.Builder().setContentUrl(contentUrl).build();
        }
        // The listener is replaced on each request. A failed load swaps in the next affiliate
        // line, and a loaded ad hides the text so the ad is what shows.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadError) {
                showAffiliateText();
            }

            @Override
            public void onAdLoaded() {
                affiliateText.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {
            }
        });
        adView.loadAd(adRequest); // Load the ad.
    }

    private AdSize buildAdSize(Context ctx) {
        // Uses the system display metrics rather than ctx's, so the width is the full screen width
        // in dp. For example, 1080 px at density 2.625 gives 411 dp.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        float widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ctx, adWidth);
    }

    /**
     * Advances affiliateIndex with wraparound and builds "Affiliate: <a href='url'>sponsor</a> -
     * headline" from that entry. It returns an empty string when the list is empty or the entry is
     * not an array. loadAffiliates always leaves a non-null array, so the list is fetched at most
     * once here.
     */
    private String nextAffiliateText() {
        if (affiliates == null) {
            loadAffiliates();
        }
        if (affiliates != null && affiliates.length() != 0) {
            affiliateIndex++;
            if (affiliateIndex >= affiliates.length()) {
                affiliateIndex = 0;
            }
            JSONArray arr = affiliates.optJSONArray(affiliateIndex);
            if (arr != null) {
                String sponsor = arr.optString(0);
                String headline = arr.optString(4);
                String url = arr.optString(2);
                return "Affiliate: <a href='" + url + "'>" + sponsor + "</a> - " + headline;
            }
        }
        return "";
    }

    void disableClicks() {
        if (adView != null) {
            adView.setEnabled(false);
        }
    }

    /**
     * Rerolls while the pick equals lastRandomIndex, and round counts the rerolls; the draw at
     * round 5 is accepted as is. With five items, a repeat needs six matching draws in a row,
     * which has a chance of (1/5)^6.
     */
    private int pickRandomIndex(int round) {
        Random rand = new Random();
        int r = rand.nextInt(iconResIds.length);
        Timber.d("got random of %d", r);
        if (r == lastRandomIndex && round < 5) {
            return pickRandomIndex(round + 1);
        }

        lastRandomIndex = r;
        return r;
    }

    /**
     * Reads the same array layout as an affiliate entry: [0] sponsor, [2] URL, [4] headline.
     * optString yields an empty string for a missing slot, so a short array still produces markup.
     * Malformed JSON is logged and yields an empty string, which initAds treats as "no subscribe
     * message".
     */
    private static String getSubscribeText() {
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String subscribeAdJson = config.getString("subscribe_ad_json");
        if (subscribeAdJson != null && !subscribeAdJson.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(subscribeAdJson);
                String sponsor = arr.optString(0);
                String headline = arr.optString(4);
                String url = arr.optString(2);
                return "<a href='" + url + "'>" + sponsor + "</a> - " + headline;
            } catch (Exception e) {
                Timber.e("Subscribe_ParseError: %s", e.toString());
                return "";
            }
        }
        return "";
    }

    /**
     * Logs feed_support with the key's major as feed_id and minor as post_id, then opens the
     * feed's link.
     */
    private void onSupportClick(PostKey postKey, Feed feed, View view) {
        Context ctx = container.getContext();
        Bundle b = new Bundle();
        b.putInt("feed_id", postKey.major);
        b.putInt("post_id", postKey.minor);
        analytics.logEvent("feed_support", b);
        AppUtils.openUrl(ctx, feed.link, "", true, "article-banner");
    }

    /**
     * Logs click_subscribe with only the feed id, then opens the subscribe screen.
     */
    private void onSubscribeClick(PostKey postKey, View view) {
        Bundle b = new Bundle();
        b.putInt("feed_id", postKey.major);
        analytics.logEvent("click_subscribe", b);
        AppUtils.openSubscribe(bannerView.getContext());
    }

    private void loadAd(String contentUrl) {
        loadAdRequest(contentUrl);
    }

    private void rotateBanner(PostKey postKey) {
        scheduleBannerRotation(postKey);
    }

    /**
     * Does one round and re-posts itself. A round acts only when postKey is the same object as
     * currentPost, the banner still has a context and the user is not a supporter; otherwise the
     * chain ends. Below the limit it cross-fades the icon and caption and posts the next round
     * after baseDelay. The computed delay only decides when the chain stops. Above the limit it
     * installs the support banner and posts nothing more.
     */
    private void scheduleBannerRotation(PostKey postKey) {
        if (postKey == currentPost) {
            if (bannerView != null && bannerView.getContext() != null && !AppConfig.isSupporter()) {
                // The counter is pre-incremented, so the first round after a reset gives 1 * 10000
                // = 10000.
                int delay = ++retryCount * baseDelay;
                Timber.d("curr delay is %d", delay);
                if (delay > maxDelay) {
                    Feed feed = FeedManager.getFeed(bannerView.getContext(), postKey.major);
                    if (feed != null && !adLoaded) {
                        // Replaces the app banner entirely, and clicks now log support and open
                        // the feed link. No further round is posted, so this banner stays until
                        // setupAppBanner builds one for another post.
                        bannerView = View.inflate(container.getContext(), R.layout.custom_banner_ad_blogger, null);
                        container.removeAllViews();
                        container.addView(bannerView);
                        bannerView.setOnClickListener((v) -> onSupportClick(postKey, feed, v));
                        RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        l.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        l.addRule(RelativeLayout.CENTER_VERTICAL);
                        bannerView.setLayoutParams(l);
                        // Looked up through container, which after removeAllViews holds only the
                        // new bannerView.
                        ImageView avatarImage = container.findViewById(R.id.custom_banner_ad_blogger_feed_icon);
                        if (bannerView.getContext() != null && avatarImage != null) {
                            // Clipping to the outline lets the view's background shape mask the
                            // loaded avatar.
                            avatarImage.setClipToOutline(true);
                            Glide.with(bannerView.getContext()).load(feed.iconUrl).into(avatarImage);
                        }
                        TextView primaryText = bannerView.findViewById(R.id.custom_banner_ad_blogger_primarytext);
                        primaryText.setText("Support " + feed.title);
                    }
                } else {
                    int duration = 400;
                    ImageView secondaryIcon = bannerView.findViewById(R.id.custom_banner_ad_secondaryicon);
                    TextView secondaryText = bannerView.findViewById(R.id.custom_banner_ad_secondarytext);
                    // One index feeds both arrays, so the icon and caption always match.
                    int index = pickRandomIndex(0);
                    int iconResId = iconResIds[index];
                    String text = adTexts[index];
                    // New content is applied only once the fade-out ends. The listener is cleared
                    // on the fade-in because a view's property animator keeps its listener;
                    // otherwise the fade-in's end would call onAnimationEnd again and loop.
                    secondaryIcon.animate().alpha(0).setDuration(duration).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            secondaryIcon.setImageResource(iconResId);
                            secondaryIcon.animate().alpha(1).setDuration(duration).setListener(null);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    secondaryText.animate().alpha(0).setDuration(duration).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            secondaryText.setText(text);
                            secondaryText.animate().alpha(1).setDuration(duration).setListener(null);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    // The next round runs on the banner's handler and re-checks currentPost then,
                    // so a post change in between stops it.
                    bannerView.postDelayed(() -> rotateBanner(postKey), baseDelay);
                }
            }
        }
    }

    /**
     * Rebuilds the in-app subscribe banner only when the key's minor differs from currentPost's,
     * so repeated calls for the same post neither rebuild nor restart the rotation. It returns
     * early once the container is gone. currentPost is stored before the first round runs, and
     * that first round rotates at once.
     */
    private void setupAppBanner(PostKey postKey) {
        Timber.d("%s compared to %s", currentPost, postKey);
        if (postKey.minor != currentPost.minor) {

            Timber.d("new postID");
            if (container == null) {
                return;
            }
            currentPost = postKey;

            bannerView = View.inflate(container.getContext(), R.layout.custom_banner_ad_app, null);
            container.removeAllViews();
            container.addView(bannerView);
            // Both the whole banner and its button open the subscribe screen, but only the banner
            // click logs an analytics event.
            bannerView.setOnClickListener((v) -> onSubscribeClick(postKey, v));
            RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            l.addRule(RelativeLayout.CENTER_HORIZONTAL);
            l.addRule(RelativeLayout.CENTER_VERTICAL);
            bannerView.setLayoutParams(l);

            Button b = bannerView.findViewById(R.id.custom_banner_ad_button);
            if (b != null) {
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.openSubscribe(container.getContext());
                    }
                });
            }

            scheduleBannerRotation(currentPost);
        }
    }

    /**
     * Stops the banner for good: a new currentPost ends the rotation (it re-posts only for the
     * current one), and the views are let go.
     */
    void destroy() {
        currentPost = new PostKey(0, 0);
        adView = null;
        bannerView = null;
        container = null;
    }

    void start(final Context context, String adUnitId, RelativeLayout banner, String contentUrl) {
        // Starts with key (0, 0). Its minor equals that of the initial currentPost, so
        // setupAppBanner ignores it.
        initAds(context, adUnitId, banner, contentUrl, new PostKey(0, 0));
    }

    void resetAndSetup(PostKey postKey) {
        // Resetting the counter gives the new post three rotation rounds before the support banner
        // appears.
        retryCount = 0;
        setupAppBanner(postKey);
    }

    void initAds(final Context context, String adUnitId, RelativeLayout banner, String contentUrl, PostKey postKey) {
        // Analytics is set up before the supporter check, so it exists even when no banner is
        // built.
        analytics = FirebaseAnalytics.getInstance(banner.getContext());
        // For supporters the container is never stored, so setupAppBanner and getAdHeight see it
        // as null.
        if (AppConfig.isSupporter()) {
            banner.setVisibility(View.GONE);
            return;
        }

        int color = context.getResources().getColor(R.color.colorAccent);

        container = banner;
        affiliateText = new TextView(context);

        affiliateText.setTag("THIS_IS_AN_AD_TEXTVIEW");
        affiliateText.setTextColor(Color.WHITE);
        affiliateText.setFontFeatureSettings("@font/alegreya_regular");
        affiliateText.setTypeface(Typeface.createFromAsset(context.getAssets(), "alegreya_regular.ttf"));
        affiliateText.setTextSize(14);
        affiliateText.setGravity(Gravity.CENTER);

        affiliateText.setLinkTextColor(Color.WHITE);
        affiliateText.setBackgroundColor(color);
        affiliateText.setPadding(10, 5, 10, 5);
        affiliateText.setClickable(true);
        affiliateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 means the subscribe message is showing. Otherwise the click opens the
                // affiliate at the current index, labelled "affAd : " plus the sponsor, or
                // "unknown" when the sponsor is empty.
                if (affiliateIndex < 0) {
                    AppUtils.openSubscribe(context);
                    return;
                }
                if (affiliates != null && affiliates.length() > 0) {
                    String sponsor;
                    String url;
                    JSONArray arr = affiliates.optJSONArray(affiliateIndex);
                    if (arr.length() > 2) {
                        url = arr.optString(2);
                        sponsor = arr.optString(0);
                        if (sponsor.isEmpty()) {
                            sponsor = "unknown";
                        }
                        sponsor = "affAd : " + sponsor;
                        AppUtils.openUrlWithRecommendation(context, url, sponsor);
                    }
                }
            }
        });
        // The text view is added before any ad view, so it is the fallback layer beneath the ad.
        banner.addView(affiliateText);

        RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        l.addRule(RelativeLayout.CENTER_HORIZONTAL);
        l.addRule(RelativeLayout.CENTER_VERTICAL);
        affiliateText.setLayoutParams(l);

        // The app's own house banner unit shows the in-app banner instead of a network ad
        if (adUnitId.equals("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")) {
            // setupAppBanner's removeAllViews also drops the text view that was just added.
            setupAppBanner(postKey);
            return;
        }

        adView = new AdView(context);
        adView.setTag("THIS_IS_AN_AD");
        adView.setBackgroundColor(color);

        // Test devices use a fixed unit ID in place of the real one.
        if (!AppUtils.isTestDevice(context)) {
            adView.setAdUnitId(adUnitId);
        } else {
            adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
        }

        banner.addView(adView);

        // After addView without parameters, the parent has generated RelativeLayout params, which
        // is why this cast holds.
        l = (RelativeLayout.LayoutParams) adView.getLayoutParams();
        l.addRule(RelativeLayout.CENTER_HORIZONTAL);
        l.addRule(RelativeLayout.CENTER_VERTICAL);
        adView.setLayoutParams(l);
        AdSize adSize = buildAdSize(context);
        // The slot's height is set to the adaptive ad's pixel height, so the container fits the
        // ad.
        banner.getLayoutParams().height = adSize.getHeightInPixels(context);
        Timber.d("Adsize is %d by %d", adSize.getWidth(), adSize.getHeight());
        adView.setAdSize(adSize);

        // The network ad request waits 1 s by default, or 30 s while the subscribe message is
        // shown. The listener's onAdLoaded hides the text.
        long delayTimeMs = 1000;
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String showSubscribeAd = config.getString("show_subscribe_ad");
        // The subscribe message shows only when the flag equals "true" in any letter case and its
        // markup yields visible text.
        if ("true".equalsIgnoreCase(showSubscribeAd)) {
            String subscribeText = getSubscribeText();
            Spanned subscribeMessage = Html.fromHtml(subscribeText);
            if (subscribeMessage.length() > 0) {
                Timber.d(subscribeMessage.toString());
                delayTimeMs = 30000;
                // Clicks go to the subscribe screen until a failed load calls nextAffiliateText,
                // which moves the index from -1 to 0.
                affiliateIndex = -1;
                affiliateText.setText(subscribeMessage);
                affiliateText.setVisibility(View.VISIBLE);
            }
        }

        container.postDelayed(() -> loadAd(contentUrl), delayTimeMs);
    }

    int getAdHeight() {
        // The container's height is returned whenever the container is set, even if it is hidden.
        // The later branches apply only once it is null. After destroy, a still-visible text view
        // gives its height; for supporters nothing was built, so the result is 0.
        if (container != null) {
            return container.getHeight();
        }
        if (affiliateText != null && affiliateText.getVisibility() == View.VISIBLE) {
            return affiliateText.getHeight();
        }
        if (adView != null) {
            return adView.getHeight();
        }
        return 0;
    }

    /**
     * Replaces the list with an empty array before parsing, so bad JSON leaves it empty rather
     * than null and nextAffiliateText does not refetch it. Entries with four or fewer elements are
     * skipped. A non-array element throws and ends the loop, but entries already added are kept.
     */
    void loadAffiliates() {
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String affiliateJson = config.getString("affiliate_json");
        affiliates = new JSONArray();
        try {
            JSONArray arr = new JSONArray(affiliateJson);
            for (int n = 0; n < arr.length(); n++) {
                if (arr.getJSONArray(n).length() > 4) {
                    JSONArray item = arr.getJSONArray(n);
                    affiliates.put(item);
                }
            }
        } catch (Exception e) {
            Timber.e("Affiliates_ParseError: %s", e.toString());
        }
    }

}
