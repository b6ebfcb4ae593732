package com.belmetix.feed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The host's part in the tests: the app under Robolectric, and the stand-in server beside it. */
final class Host {

    private Host() {
    }

    static MMMApplication start() throws Exception {
        MMMApplication app = (MMMApplication) RuntimeEnvironment.getApplication();
        StandInServer.start(app.getString(R.string.mmm_cC));
        return app;
    }

    /** Runs the main looper, where network answers arrive, until condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
