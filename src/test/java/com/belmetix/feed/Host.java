/*
 * Shared setup and polling for the Robolectric tests. start prepares the application with
 * StandInServer running, a new WorkManager and empty billing lists. The other helpers lay out
 * lists, search view trees, read the article database and wait for asynchronous work. Tests call
 * start first, then waitFor after any step whose result arrives through the network or background
 * work.
 */
package com.belmetix.feed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.work.WorkManagerInitializer;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The host's part in the tests: the app under Robolectric, and the stand-in server beside it. */
final class Host {

    /**
     * A check that may throw, so conditions can read the server or the database directly. An
     * exception ends waitFor and fails the test.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    private Host() {
    }

    static MMMApplication start() throws Exception {
        MMMApplication app = (MMMApplication) RuntimeEnvironment.getApplication();
        // The server is started with a value read from the app's string resources.
        StandInServer.start(app.getString(R.string.mmm_cC));
        // WorkManager starts through the initializer the manifest names, as on a device; each
        // test's app gets its own, so the one of an earlier test is let go first.
        for (String field : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            java.lang.reflect.Field instance = WorkManagerImpl.class.getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, null);
        }
        new WorkManagerInitializer().create(app);
        // Each test's device starts with a store account that has bought nothing.
        for (String field : new String[]{"PURCHASES", "CLIENTS"}) {
            // Both static lists are emptied in place through reflection, since static state
            // outlives a single test.
            java.lang.reflect.Field list = com.android.billingclient.api.BillingClient.class.getDeclaredField(field);
            list.setAccessible(true);
            ((java.util.List<?>) list.get(null)).clear();
        }
        return app;
    }

    /** Measures and lays out a list 480 px wide and 4000 px high, so that its rows exist. */
    static <T extends View> T laidOut(T list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        // EXACTLY specs force the full size whatever the layout params say. 4000 px is tall enough
        // for the rows these tests read, but only rows that fit are created.
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The first view at or under root that matches, depth first; null when there is none. */
    static View findView(View root, java.util.function.Predicate<View> match) {
        // The root is tested before its children, so a matching container wins over a matching
        // child.
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findView(((ViewGroup) root).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A shown button labelled text. */
    static java.util.function.Predicate<View> shownButton(String text) {
        // contentEquals compares against the button's CharSequence directly, and hidden buttons
        // never match.
        return view -> view instanceof android.widget.Button && view.isShown() && text.contentEquals(((android.widget.Button) view).getText());
    }

    /** The first column of the first row of a query on the article database, or -1 for none. */
    static int queryInt(String sql) {
        ArticlesDbHelper helper = new ArticlesDbHelper(RuntimeEnvironment.getApplication());
        try (android.database.Cursor c = helper.getReadableDatabase().rawQuery(sql, null)) {
            // The cursor closes through try-with-resources before the finally closes the helper.
            // An empty result gives -1, which no COUNT query returns.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            helper.close();
        }
    }

    /** Runs the main looper, where network answers arrive, until condition holds (30 s at most). */
    static void waitFor(Condition condition) throws Exception {
        // The condition is checked before any idling, so one that already holds returns at once.
        // Otherwise each round idles the main looper and sleeps 20 ms so background threads can
        // post their results, and the assert fails the test after 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
