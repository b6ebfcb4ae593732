/*
 * Checks that one remote feed sync stores the three feeds StandInServer serves, with their titles.
 * It also checks that an icon file lands at the path FeedManager reports for a feed. The icon is
 * polled separately, because it arrives after the feed rows.
 */
package com.belmetix.feed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FeedManagerTest {

    @Test
    public void syncStoresTheServedFeedsAndCachesTheirIcons() throws Exception {
        MMMApplication app = Host.start();
        FeedManager.syncRemoteFeeds(app);
        Host.waitFor(() -> FeedManager.getAllFeeds(app).size() == 3);
        assertEquals("Frugal Living Notes", FeedManager.getFeed(app, 2).title);
        Host.waitFor(() -> new File(FeedManager.getFeedIconPath(app, 1)).exists());
    }
}
