/*
 * Sets up process-wide services once at startup: logging, the analytics opt-out, ads, and Remote
 * Config defaults followed by an asynchronous fetch. onCreate stores the instance for
 * getAppContext, creates counters and plants LogTree, then sets analyticsDisabled when
 * AppUtils.isFirebaseTestLab reports true. LogTree reads that flag on each call to choose between
 * logcat output and Crashlytics. The Remote Config defaults apply until fetched values are
 * activated.
 */
package com.belmetix.feed;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import timber.log.Timber;

public class MMMApplication extends Application {

    /**
     * Timber tree that sends each log call to logcat, to Crashlytics, or to both, depending on its
     * priority and the analytics flag.
     */
    private class LogTree extends Timber.Tree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // VERBOSE and DEBUG reach logcat only while analytics is disabled. INFO passes the
            // throwable along, WARN drops it, and ERROR includes it when present. Any other
            // priority, such as ASSERT, writes nothing to logcat.
            switch(priority) {
                case Log.VERBOSE: {
                    if (analyticsDisabled) {
                        android.util.Log.v(tag, message);
                    }
                } break;
                case Log.DEBUG: {
                    if (analyticsDisabled) {
                        android.util.Log.d(tag, message);
                    }
                } break;
                case Log.INFO: {
                    android.util.Log.i(tag, message, t);
                } break;
                case Log.WARN: {
                    android.util.Log.w(tag, message);
                } break;
                case Log.ERROR: {
                    if (t != null) {
                        android.util.Log.e(tag, message, t);
                    } else {
                        android.util.Log.e(tag, message);
                    }
                };
            }

            // With analytics enabled, INFO and above go to Crashlytics as log lines and any
            // throwable is recorded as a non-fatal exception, whether or not it also went to
            // logcat.
            if(!analyticsDisabled) {
                if (Log.INFO <= priority) {
                    FirebaseCrashlytics firebase = FirebaseCrashlytics.getInstance();
                    firebase.log(message);
                    if (t != null) {
                        firebase.recordException(t);
                    }
                }
            }
        }
    }

    SparseArray<Feed> feedsById;
    /**
     * Created empty in onCreate, so it is null before that.
     */
    HashMap<String, Integer> counters;

    /**
     * Set in onCreate and read by getAppContext.
     */
    private static Application instance;
    /**
     * LogTree reads this on every call, so setting it after the tree is planted still takes
     * effect.
     */
    private boolean analyticsDisabled = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other setup so that getAppContext works from this point on.
        instance = this;
        counters = new HashMap<>();
        // Planted before analyticsDisabled is decided; until then the tree treats analytics as
        // enabled.
        Timber.plant(new LogTree());

        // When true, Analytics collection is turned off and ANON_TOKEN is stored as a fixed marker
        // value.
        analyticsDisabled = AppUtils.isFirebaseTestLab(this);
        if(analyticsDisabled) {
            Timber.w("Analytics disabled");
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);
            if (analyticsDisabled) {
                AppUtils.setPreferenceString("ANON_TOKEN", "FIREBASE_TEST_LAB");
            }
        }

        MobileAds.initialize(this);
        FirebaseRemoteConfig fc = FirebaseRemoteConfig.getInstance();
        // Remote Config returns these values for any key that has no activated value.
        HashMap<String, Object> defaultParams = new HashMap<>();
        defaultParams.put("force_update_minimum_version", 10L);
        defaultParams.put("force_update_store_url", "https://play.google.com/store/apps/details?id=com.example.reader");
        // JSON array of string arrays; the first three entries carry five strings and the other
        // seven carry four, so readers must allow for either length.
        defaultParams.put("affiliate_json", "[[\"Rakuten (formerly Ebates)\",\"Maximize your purchases by earning cashback through Rakuten at over 2,000 stores including Amazon, Lowe's, Target & Walmart. Stacking this with a cash back or points credit card saves you even more money! Get $10 with your first purchase through Rakuten with our link.\",\"https://goo.gl/REFERRAL_LINK_1\",\"https://www.ebates.com/images/referral/2017/ebates-referral-button.png\",\"Earn cash back with everyday spending. Get $10 with your first purchase.\"],[\"Personal Capital\",\"Personal Capital is a free tool for financial tracking with automated synchronization of bank accounts, investments, and debts. It also provides a secure, consolidated view of your finances from your mobile devices. Get $20 to try it for free when you track an investment account.\",\"https://www.talkable.com/x/REFERRAL_LINK_2\",\"https://www.reader.example/assets/images/affiliates-personalcapital.png\",\"Get $20 when you try this free financial tracking tool.\"],[\"Google Fi\",\"There are no contracts and you get unlimited calls and texts while data costs only $10/GB. Even better you get credited for data you don't use. Internationally you pay the same $10/GB home rate in over 135 countries and still have umlimited texts and low cost voice calls. Get a $20 credit toward your first bill when you join. You can now also bring most Android phones and iPhones to Google Fi.\",\"https://g.co/fi/r/REFERRAL_LINK_3\",\"img/affiliates_projectfi.png\",\"No contracts, unlimited calls and texts plus low data rates.\"],[\"The Fiology Workbook\",\"We wished we had this Fiology Workbook at the beginning of our FI journey! It is an excellent resource for anyone interested in pursuing FI. There are 52 lessons that will help you prepare mentally and financially to understand the why and how of FI. Going through the Fiology Workbook as a couple we learned a lot about each other's goals, strengths, fears and how to overcome our challenges. The lessons are available free on Fiology.com but the workbook is a valuable supplement!\",\"https://amzn.to/AFFILIATE_LINK_1\",\"https://www.reader.example/assets/affiliates/affiliates_FiologyWorkbook.png\"],[\"The Simple Path to Wealth\",\"With a foreward by Sam Thrift how could we not read this book? The beginning of the book was a great refresher and reminded us that we can still simplify our portfolio even further. He condenses the often daunting world of investing to a strategy that is easy to follow. In the last few chapters he addresses a few more complex topics but even these were presented in a straightforward and simple manner. For those who prefer audio he has now published an audiobook format where you can hear him read the book to you!\",\"https://amzn.to/AFFILIATE_LINK_2\",\"https://www.reader.example/assets/images/simplepathtowealth.jpg\"],[\"Quit Like A Millionaire\",\"Kristy and Bryce's journey from poverty to millionaire was inspiring, engaging and very resourceful. We appreciate the excellent explanations of complex financial concepts and strategies they used. The entertaining stories and writing style makes dry financial topics easier to absorb. We believe their book will definitely help you better understand money and help reach your financial goals.\",\"https://amzn.to/AFFILIATE_LINK_3\",\"https://reader.example/assets/images/quitlikemillionaire.jpg\"],[\"Playing with Fire\",\"Scott and Taylor's discovery and path to Financial Independence was incredibly engaging. We listened to the audiobook version and really loved hearing their perspectives in their own voices. While the book is not a how-to guide for FI it does provide insight to the emotional and challenging journey as they describe the choices they have to make to achieve their goal. We are excited for the upcoming documentary and look forward to experiencing its impact on the FIRE community and the world at large.\",\"https://amzn.to/AFFILIATE_LINK_4\",\"https://www.reader.example/assets/images/playingwithfire.jpg\"],[\"The Life-Changing Manga of Tidying Up\",\"Initially we got this book for our kids to teach them why having a clean room (and house) makes life easier but the whole family ended up reading this resourceful book because we loved it! The kids enjoyed the graphic novel format and learned the process of filtering clothes and items to just those they need. We donated dozens of bags of clothes and items and now have a (mostly) organized, clutter-free home. As an unexpected bonus our kids really enjoyed her folding technique and used it to organize their closets.\",\"https://amzn.to/AFFILIATE_LINK_5\",\"https://www.reader.example/assets/images/mangaoftidyingup.jpg\"],[\"Work Optional: Retire Early the Non-Penny-Pinching Way\",\"No face-punching here, but plenty of really great advice. Tanja from Our Next Life brings her business acumen to this great self-help guide to early retirement! We really appreciate the focus on mindful spending and the importance of creating a plan with your partner. She also does a great job weaving in stories from multiple lifestyles and perspectives to demonstrate that FI is achievable -- but is very personal -- for everybody.\",\"https://amzn.to/AFFILIATE_LINK_6\",\"https://www.reader.example/assets/images/workoptional.jpg\"],[\"Meet the Frugalwoods\",\"Oftentimes the path to FI has more to do with the emotional journey than the simple math. This book resonated with us as we found that after figuring out the math and burning down our spending we still needed to work through the emotional changes. Do not expect to find financial how to's or investing strategies but instead read it if you are interested in a story about a couple who achieved their life's dreams by focusing on what matters to them.\",\"https://amzn.to/AFFILIATE_LINK_7\",\"https://www.reader.example/assets/images/meetthefrugalwoods.jpg\"]]");
        // The defaults mix types: an Integer here, a Long for the version, and strings elsewhere,
        // including "false" for the flag below.
        defaultParams.put("max_offline_articles", 10);
        defaultParams.put("mmmapp_api_url", "https://forum.blog.example/mmmapp/api.php");
        defaultParams.put("mc2ka_topics", "_default");
        defaultParams.put("top_banner", getResources().getString(R.string.top_banner_default));
        defaultParams.put("top_banner_ontouch", getResources().getString(R.string.top_banner_ontouch_default));
        defaultParams.put("banner_divisor", "7:6");
        defaultParams.put("show_subscribe_ad", "false");
        // Same JSON shape as the entries above, with one five-string entry.
        defaultParams.put("subscribe_ad_json", "[[\"Remove Ads\",\"Be a supporter to remove these ads! Subscribe now to support continued app development.\",\"mmmapp://becomesupporter\",\"mmmapp://becomesupporter\",\"Subscribe now to remove these ads and support continued app development!\"]]");
        // Fetches are throttled to once per 3600 seconds (one hour); within that window
        // fetchAndActivate uses cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .build();
        fc.setConfigSettingsAsync(configSettings);
        fc.setDefaultsAsync(defaultParams);
        // Asynchronous, and the listener only logs success, so after a failed fetch the defaults
        // or earlier activated values stay in effect without any message.
        fc.fetchAndActivate()
            .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    if (task.isSuccessful()) {
                        Timber.d("remote_config is fetched");
                    }
                }
            });
    }

    /**
     * Valid only after onCreate has set instance; before that, instance is null and this call
     * throws NullPointerException.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
}
