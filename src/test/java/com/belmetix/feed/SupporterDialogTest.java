/*
 * Opens SupporterDialog from MainActivity's menu, checks the yearly price it shows, and checks
 * that the supporter state changes only when a purchase reaches the app's own
 * PurchasesUpdatedListener. Tapping the button is not enough. BillingClient.recordPurchase plays
 * the store's part. Its answers are posted to the main thread, so each step idles the looper
 * before asserting.
 */
package com.belmetix.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupporterDialogTest {

    @Test
    public void aPurchaseMakesTheUserASupporterOnlyThroughTheAppsOwnListener() throws Exception {
        Host.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavItemSelected(R.id.support_dialog, false);
        Intent opened = shadowOf(main).getNextStartedActivity();
        SupporterDialog dialog = Robolectric.buildActivity(SupporterDialog.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView become = dialog.findViewById(R.id.becomeSupporter);
        // The price text is shown only after the SKU details answer has run on the idled looper.
        assertEquals("US$4.99 / year", become.getText().toString());

        // The billing flow starts but completes nothing, so the user must still not be a
        // supporter.
        become.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppConfig.isSupporter());

        // Records an auto-renewing purchase now. Every connected client's listener gets it once
        // the looper is idled.
        BillingClient.recordPurchase("supporter_yearly", System.currentTimeMillis(), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppConfig.isSupporter());
        // The autoRenewing flag of the purchase is kept in the SUPPORTER_IS_AUTORENEW preference.
        assertTrue(AppUtils.getPreferenceBoolean("SUPPORTER_IS_AUTORENEW", false));
    }
}
