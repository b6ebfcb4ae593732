/*
 * Launch screen that does startup work and then routes to a single destination. onCreate starts
 * StartupCheckTask in the background and asks Firebase Dynamic Links for a pending link; each
 * calls sendToIntent when done, and a 30-second timer calls it too. sendToIntent acts on its
 * second call only: the first sets firstPassDone, the second sets deepLinkHandled and opens the
 * linked post, the intro or the main screen. So any two of the three calls route, and
 * deepLinkHandled makes routing happen at most once; onDestroy sets it as well.
 */
package com.belmetix.feed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.lang.ref.WeakReference;

import logging.Logger;

public class SplashActivity extends AppCompatActivity
{
    /**
     * Set to this activity in onCreate; the background task holds it only weakly.
     */
    private Context context;
    /**
     * Set by the first sendToIntent call; the second call does the routing.
     */
    private boolean firstPassDone = false;
    /**
     * Once true, later sendToIntent calls and the timeout do nothing.
     */
    private boolean deepLinkHandled = false;
    /**
     * True when the first-launch flag is unset or an old Firebase login was converted; chooses the
     * intro over the reader or main screen.
     */
    private boolean isFirstLaunch = false;

    /**
     * Intent data kept only if it carries a post id parameter, or replaced by a found dynamic
     * link.
     */
    private Uri deepLinkUri;
    /**
     * Empty means no redirect; only a non-empty value is passed on to the next screen.
     */
    private String redirectUrl = "";

    /**
     * Holds the activity weakly so a closed splash can be collected; the Integer result is always
     * 1 and unused by onPostExecute.
     */
    private static class StartupCheckTask extends AsyncTask<String, Integer, Integer>
    {
        private WeakReference<Context> contextRef;

        private StartupCheckTask(Context context)
        {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(String... feedUrls)
        {
            Context context = contextRef.get();

            // If the activity has been collected there is nothing to refresh against, so the work
            // is skipped.
            if (context == null) return 1;

            Logger.d("DeepLink: in StartupCheck");

            // Offline launches skip the refresh and sync but still return, so routing still
            // proceeds.
            if (AppUtils.isNetworkConnected(context))
            {
                // Passes whether the first launch has completed, read from preferences.
                PostManager.refreshPosts(context, AppUtils.getPreferenceBoolean("FIRST_LAUNCH_COMPLETE", false));
                AppConfig.updateMessageUser(context, true);
                FeedManager.syncRemoteFeeds(context);
            }

            Logger.d("Returning from StartupCheck.doInBackground");


            return 1;
        }

        @Override
        protected void onPostExecute(Integer numberOfItems)
        {
            Context context = contextRef.get();

            // A collected activity cannot route, so this task's pass is lost and the timeout
            // supplies the second call.
            if (context == null)
            {
                Logger.d("StartupCheck: null context reference found");
                return;
            }

            Logger.d("DeepLink: StartupCheck complete");

            ((SplashActivity) context).sendToIntent();
        }

    }


    /**
     * Called from the link listeners, the startup task and the timer, all on the main thread, so
     * the two flags need no locking.
     */
    private void sendToIntent()
    {
        // Tracks whether a post screen opened, deciding whether to fall back below.
        Boolean isIntentStarted = false;

        // The first call only records that one of the two startup tasks has finished
        if (!firstPassDone)
        {
            firstPassDone = true;
            Logger.d("DeepLink: not backFromRace");
        } else
        {
            if (!deepLinkHandled)
            {
                // Set before any work so a later call, including the timeout, sees routing as
                // done.
                deepLinkHandled = true;
                Logger.v("DeepLink: back from Race with deeplink %s", deepLinkUri);

                if (deepLinkUri != null)
                {

                    PostKey postIndex = AppUtils.parsePostIdFromUrl(deepLinkUri.toString());
                    RssPost myPost;

                    // A positive minor part selects lookup by id; otherwise the post is looked up
                    // by the full link string.
                    if (postIndex.minor > 0)
                        myPost = PostManager.getPostById(context, postIndex);
                    else
                        myPost = PostManager.getFullPostByLink(context, deepLinkUri.toString());

                    Logger.v("DeepLink_passed: %s", deepLinkUri.toString());

                    // A post counts only when found with a positive guid; otherwise routing falls
                    // back below.
                    if (myPost != null && myPost.getGuid() > 0)
                    {
                        Class<?> intentClass = AppIntroActivity.class;

                        if (!isFirstLaunch)
                            intentClass = SwipeReaderActivity.class;

                        Intent intent = new Intent(context, intentClass);
                        intent.putExtra("RSSPost", myPost);
                        intent.putExtra("FromNotification", true);
                        intent.putExtra("FilterToApply", "all");

                        // On first launch the intro gets the post and the splash finishes;
                        // otherwise the reader opens on a synthetic back stack.
                        if (isFirstLaunch)
                        {
                            startActivity(intent);
                            SplashActivity.this.finish();
                        } else
                        {
                            // addParentStack adds the reader's declared parents first, so back
                            // from the post goes to them instead of leaving the app.
                            final androidx.core.app.TaskStackBuilder stackBuilder =
                                    androidx.core.app.TaskStackBuilder.create(context)
                                            .addParentStack(SwipeReaderActivity.class)
                                            .addNextIntent(intent);

                            stackBuilder.startActivities();
                        }

                        isIntentStarted = true;
                    }

                }

                // Reached with no link, an unparsable link, or no matching post.
                if (!isIntentStarted)
                {
                    Logger.v("DeepLink: no match found. passing to main.");

                    Class<?> intentClass;
                    intentClass = AppIntroActivity.class;

                    if (!isFirstLaunch)
                    {
                        intentClass = MainActivity.class;
                    }
                    Intent intent = new Intent(context, intentClass);
                    intent.putExtra("FromSplash", true);

                    // The redirect is forwarded only when one came in the launch extras.
                    if (!redirectUrl.isEmpty())
                    {
                        intent.putExtra("mmmapp_redirect_url", redirectUrl);
                    }

                    startActivity(intent);

                    SplashActivity.this.finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // A screen left before routing routes no more: the timeout and a late startup task find
        // the routing done.
        deepLinkHandled = true;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed by the task and sendToIntent, which run outside this method.
        context = this;

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent("app_open", new Bundle());

        FeedManager.getAllFeeds(context);

        try
        {
            Logger.i("MMMApp version: %s", AppUtils.getVersionName(getApplicationContext()));
        } catch (Exception e)
        {
            Logger.w(e, "Could not retrieve version number");
        }

        // Channels exist only from Android O; earlier versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Logger.d("Creating notification manager");

            // Create the NotificationChannel
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String id = getString(R.string.NotificationChannelID_Articles);
            CharSequence name = getString(R.string.NotificationChannelName_Articles);
            String description = getString(R.string.NotificationChannelDescription_Articles);
            // Low importance: article notifications appear without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            if (mNotificationManager != null)
            {
                mNotificationManager.createNotificationChannel(mChannel);
            } else
            {
                Logger.e("Notification Manager is null. Did not create Notification channel.");
            }
        }

        AppUtils.scheduleBackgroundSync(context);

        isFirstLaunch = !AppUtils.getPreferenceBoolean("FIRST_LAUNCH_COMPLETE", false);

        // An old Firebase login is converted: the token is sent, the sync code regenerated,
        // Firebase auth signed out and the intro forced.
        if (AppConfig.isFirebaseLoggedIn())
        {
            RemoteDbRequests.sendAccessToken(this, AppConfig.getFirebaseUid(), null);

            Logger.i("Converted oldLogin to %s", AppConfig.getForumOrAnonId());

            AppConfig.regenerateSynchCode();
            FirebaseAuth.getInstance().signOut();

            // Need to run the App intro in this case
            isFirstLaunch = true;
        }

        Logger.i("isFirstLaunchOrNeedsConversion = %b", isFirstLaunch);
        // Sync state is reset before performSynchronize, which runs only when this is not a first
        // launch.
        AppConfig.resetSync(this);

        if (!isFirstLaunch)
        {
            AppConfig.performSynchronize(context);
        }

        // Store the FCM registration token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Logger.w(task.getException(),"Fetching FCM registration token failed");
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // Only a successful, non-null token is stored; failures are logged and the
                        // old value stays.
                        if (token != null)
                            AppUtils.setPreferenceString("fcm_token", token);
                    }
                });

        AppUtils.updateCommunities(getApplicationContext(), null);

        // Runs concurrently with the dynamic link lookup; both call sendToIntent when done
        SplashActivity.StartupCheckTask startupCheckTask = new SplashActivity.StartupCheckTask(context);
        // Runs concurrently with the link lookup below.
        startupCheckTask.execute();

        Logger.d( "DeepLinks: checking now");

        Intent intent = getIntent();
        deepLinkUri = intent.getData();

        Logger.v("DeepLinks: link url is %s", deepLinkUri);

        // Look for a mmmapp_redirect url in the bundle
        Bundle bundle = intent.getExtras();
        String redirectKey = "mmmapp_redirect_url";

        // Read only when the extras hold the key, with an empty default.
        if ((bundle != null) && (bundle.containsKey(redirectKey)))
        {
            redirectUrl = intent.getExtras().getString(redirectKey, "");
        }

        Logger.i("Send to url %s", redirectUrl);

        if (deepLinkUri != null)
        {
            // The check ignores case, so a link containing MMMAppPostId=42 is kept; any other data
            // URI is dropped and routing goes to the main screen.
            if (!(deepLinkUri.toString().toLowerCase().contains("mmmapppostid=")))
            {
                Logger.v("DeepLinks: setting deepLink back to null.");
                deepLinkUri = null;
            }
        }

        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        Logger.d("DeepLinks: onSuccess listener is listening");
                        Uri deepLink = null;
                        // With no pending link the intent-data URI kept above stays in place.
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();

                            deepLinkUri = deepLink;
                            Logger.v("DeepLink found: %s", deepLinkUri );
                        }
                        sendToIntent();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Logger.w(e, "DeepLinks: getDynamicLink:onFailure");
                        sendToIntent();
                    }
                });

        // Timeout that forces the deep link or the redirect to main if it has not happened yet.
        Handler h = new Handler();

        // 30000 ms is 30 seconds; this call counts as one pass, so with neither task done it only
        // sets firstPassDone.
        h.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                if (!deepLinkHandled)
                {
                    Logger.e("SplashActivity_Handler.postDelayed: Forced sendToIntent");
                    SplashActivity.this.sendToIntent();
                } else
                {
                    Logger.v("SplashActivity_Handler.postDelayed: No need to force sending to Main");
                }
            }
        }, 30000);


    }

}
