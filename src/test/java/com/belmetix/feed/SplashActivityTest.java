/*
 * Starts SplashActivity with different intents and app states and checks which screen it opens
 * next, and what that screen is given. The two helpers, launch and opened, poll the application's
 * started-activity queue through Host.waitFor. Every poll removes one intent from that queue, so a
 * test sees each started screen once. The tests cover a returning user, a first launch, a
 * notification redirect, deep links to stored posts, and a calculator value stored before launch.
 */
package com.belmetix.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Starts the launcher with intent and returns the first screen it opens. */
    static Intent launch(MMMApplication app, Intent intent) throws Exception {
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        ShadowApplication shadow = shadowOf(app);
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it took from the queue, since a
        // lambda cannot assign a local variable.
        Host.waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void aReturningUserIsSyncedAndSentToTheArticleList() throws Exception {
        MMMApplication app = Host.start();
        AppUtils.setPreferenceBoolean("FIRST_LAUNCH_COMPLETE", true);
        // With FIRST_LAUNCH_COMPLETE set, the splash goes to MainActivity and marks it with
        // FromSplash=true.
        Intent next = launch(app, new Intent(Intent.ACTION_MAIN));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FromSplash", false));
        // The sync the launch starts runs after the screen change, so the three feeds are polled
        // for.
        Host.waitFor(() -> FeedManager.getAllFeeds(app).size() == 3);
    }

    @Test
    public void aStoredCalculatorValueIsReadOnTheNextLaunchAndSyncedToTheServer() throws Exception {
        MMMApplication app = Host.start();
        AppUtils.setPreferenceBoolean("FIRST_LAUNCH_COMPLETE", true);
        Prop income = new Prop();
        income.setID(9157);
        income.setIntVal(90000);
        // The value is stored before the launch, so the splash must read it from storage and send
        // it to the server.
        CalcPrefs.replaceProps(app, new Prop[]{income});
        launch(app, new Intent(Intent.ACTION_MAIN));
        // The server's record for the forum or anonymous id must hold exactly this one property,
        // with id 9157 and iVal 90000.
        Host.waitFor(() -> standin.StandInServer.apiRecord(AppConfig.getForumOrAnonId()).getJSONArray("properties").toString().equals("[{\"id\":9157,\"iVal\":90000}]"));
    }

    @Test
    public void aNotificationsRedirectUrlIsOpenedByTheArticleList() throws Exception {
        MMMApplication app = Host.start();
        AppUtils.setPreferenceBoolean("FIRST_LAUNCH_COMPLETE", true);
        // The redirect extra has to reach MainActivity, which then opens that URL with
        // ACTION_VIEW.
        Intent list = launch(app, new Intent(Intent.ACTION_MAIN).putExtra("mmmapp_redirect_url", "https://www.blog.example/start-here/"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, list).setup().get();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.blog.example/start-here/", opened.getDataString());
    }

    @Test
    public void aFirstLaunchOpensTheIntro() throws Exception {
        MMMApplication app = Host.start();
        // Without FIRST_LAUNCH_COMPLETE, the first screen is the intro.
        Intent next = launch(app, new Intent(Intent.ACTION_MAIN));
        assertEquals(AppIntroActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aLinkToAStoredPostOpensTheReaderOnIt() throws Exception {
        MMMApplication app = Host.start();
        AppUtils.setPreferenceBoolean("FIRST_LAUNCH_COMPLETE", true);
        PostManager.refreshPosts(app, false);
        Host.waitFor(() -> Host.queryInt("SELECT COUNT(*) FROM Posts") == 6);
        // Post 103 of feed 1 is turned into the deep link that the splash is then opened with.
        Uri link = AppUtils.getDeepLink(PostManager.getPostById(app, new PostKey(1, 103)));
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        assertEquals(103, (int) ((RssPost) opened(app, SwipeReaderActivity.class).getSerializableExtra("RSSPost")).getGuid());
    }

    /** The next screen of class screen that the app opens, passing over the others. */
    private static Intent opened(MMMApplication app, Class<?> screen) throws Exception {
        Intent[] next = new Intent[1];
        // Intents for other screens are taken off the queue and dropped until one for screen
        // appears. If none appears, it waits as long as Host.waitFor allows.
        Host.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && screen.getName().equals(next[0].getComponent().getClassName()));
        return next[0];
    }

    @Test
    public void aLinkOnAFirstLaunchOpensTheReaderOnItAfterTheIntro() throws Exception {
        MMMApplication app = Host.start();
        PostManager.refreshPosts(app, false);
        Host.waitFor(() -> Host.queryInt("SELECT COUNT(*) FROM Posts") == 6);
        Uri link = AppUtils.getDeepLink(PostManager.getPostById(app, new PostKey(1, 104)));
        // The link is given before the intro has ever run, so the reader must only open once the
        // intro is finished.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class, opened(app, AppIntroActivity.class)).setup().get();
        // Three taps on Next reach the last intro page, where Done finishes it.
        for (int i = 0; i < 3; i++) AppIntroActivityTest.tap(intro, "Next");
        AppIntroActivityTest.tap(intro, "Done");
        assertEquals(104, (int) ((RssPost) opened(app, SwipeReaderActivity.class).getSerializableExtra("RSSPost")).getGuid());
    }
}
