/*
 * Subscription screen driven by BillingManager. When its billing client finishes setup, it queries
 * existing purchases and the SKU details and shows the first SKU's local price per year; purchase
 * updates go to AppUtils.updateSupporterStatus. The subscribe action queries SKU details again and
 * launches the purchase flow for the first SKU, but stops early inside Firebase Test Lab. A FAQ
 * line is styled as a link that opens a web page, and the close action behaves like back.
 */
package com.belmetix.feed;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import billing.BillingManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import logging.Logger;

public class SupporterDialog extends AppCompatActivity
{

    FirebaseAnalytics analytics;
    /**
     * Built in onCreate; its setup callback starts the first queries.
     */
    private BillingManager billingManager;

    public void becomeSupporterButtonClick(View v)
    {
        final Context context = v.getContext();

        if (!AppUtils.isNetworkConnected(context))
        {
            Toast.makeText(v.getContext(), getString(R.string.function_requires_network_connection), Toast.LENGTH_SHORT).show();
        }

        // logEvent accepts null parameters, so the event is logged with none.
        analytics.logEvent("click_subscribe", null);

        // Test Lab devices get a toast and no purchase flow.
        if (AppUtils.isFirebaseTestLab(this))
        {
            Toast.makeText(v.getContext(),"Purchases disabled in test lab",Toast.LENGTH_SHORT).show();
            Logger.e("Purchases disabled in test lab");
            return;
        }
        billingManager.querySkuDetails(new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                // Only the first SKU is used; a null or empty list just logs an error and nothing
                // opens.
                if (skuDetailsList != null && (skuDetailsList.size() > 0)) {
                    SkuDetails mSku = skuDetailsList.get(0);
                    billingManager.launchPurchaseFlow(mSku);
                } else {
                    Logger.e("Supporter SKU not found");
                }
            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supporter_dialog);

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "subscribe_dialog", "subscribe_dialog");

        billingManager = new BillingManager(this, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
                // Both queries wait for setup to finish, since the client serves no requests
                // before then.
                billingManager.queryPurchases();
                billingManager.querySkuDetails(new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                        if (skuDetailsList != null && (skuDetailsList.size() > 0)) {
                            SkuDetails mSku = skuDetailsList.get(0);

                            TextView becomeSupporter = findViewById(R.id.becomeSupporter);
                            Logger.i("Retrieved local price for subscription: %s", mSku.getPrice());
                            // The store's formatted price is shown as is, e.g. "4.99" becomes
                            // "4.99 / year".
                            becomeSupporter.setText(mSku.getPrice() + " / year");

                        } else {
                            Logger.e("Supporter SKU not found");

                        }
                    }
                });
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                // The application context outlives this screen, so status updates are not tied to
                // it.
                AppUtils.updateSupporterStatus(getApplicationContext(), purchases);
            }
        });

        // Hook the link to the faq.html page

        TextView faqLink = findViewById(R.id.supporter_dialog_seefaq);

        SpannableString faqString = new SpannableString("* Login required. See FAQ.");
        // The string ends in "FAQ.", so length minus 4 is the index of F and the span of 3 stops
        // before the period, styling exactly "FAQ".
        int modifiedStart = faqString.length() -4;
        faqString.setSpan(new ForegroundColorSpan(Color.BLUE), modifiedStart, modifiedStart + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        faqString.setSpan(new UnderlineSpan(), modifiedStart, modifiedStart + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        faqLink.setText(faqString);
        // The listener covers the whole text view, not just the styled word.
        faqLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(v.getContext(), "https://www.readerapp.example/faq.html");
            }
        });

        TextView addSubscriptionLink = findViewById(R.id.supporter_dialog_addsubscription_link);
        // Clicking this link runs the same subscribe path as the button.
        addSubscriptionLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SupporterDialog.this.becomeSupporterButtonClick(v);
            }
        });
    }

    public void closeSupporterDialog(View v)
    {
        // Closing uses back handling, so the screen finishes as on a back press.
        onBackPressed();
    }
}
