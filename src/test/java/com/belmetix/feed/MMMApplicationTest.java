/*
 * Checks that the running application registers itself as the shared app context and that remote
 * config starts from its defaults before any fetch: the API URL, a minimum version of 10 and the
 * top banner text taken from resources.
 */
package com.belmetix.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MMMApplicationTest {

    @Test
    public void startsWithItsRemoteConfigDefaults() {
        MMMApplication app = (MMMApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MMMApplication.getAppContext());
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        assertEquals("https://forum.blog.example/mmmapp/api.php", config.getString("mmmapp_api_url"));
        assertEquals(10L, config.getLong("force_update_minimum_version"));
        assertEquals(app.getString(R.string.top_banner_default), config.getString("top_banner"));
    }
}
