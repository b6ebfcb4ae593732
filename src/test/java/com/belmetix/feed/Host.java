package com.belmetix.feed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.WorkManagerInitializer;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The host's part in the tests: the app under Robolectric, and the stand-in server beside it. */
final class Host {

    interface Condition {
        boolean holds() throws Exception;
    }

    private Host() {
    }

    static MMMApplication start() throws Exception {
        MMMApplication app = (MMMApplication) RuntimeEnvironment.getApplication();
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
            java.lang.reflect.Field list = com.android.billingclient.api.BillingClient.class.getDeclaredField(field);
            list.setAccessible(true);
            ((java.util.List<?>) list.get(null)).clear();
        }
        return app;
    }

    /** The first column of the first row of a query on the article database, or -1 for none. */
    static int queryInt(String sql) {
        ArticlesDbHelper helper = new ArticlesDbHelper(RuntimeEnvironment.getApplication());
        try (android.database.Cursor c = helper.getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            helper.close();
        }
    }

    /** Runs the main looper, where network answers arrive, until condition holds (30 s at most). */
    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
