/*
 * Support screen with handlers for rating in the store, opening Recommendations, sharing a text
 * message through a chooser, and showing the supporter dialog. onCreate sets the layout and
 * toolbar, records the screen in analytics and makes the support text scrollable, and must run
 * before the rate handler, which uses the analytics field.
 */
package com.belmetix.feed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Support extends AppCompatActivity
{

    private FirebaseAnalytics analytics;


    public void RateUsBttnOnClick(View v)
    {
        analytics.logEvent("rate_the_app", new Bundle());

        // The market scheme opens the store app's details page for the given package id.
        Uri uri = Uri.parse("market://details?id=" + "com.belmetix" + ".mmm");
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);

        // Devices with no app for the market scheme throw ActivityNotFoundException, caught to
        // show a toast.
        try
        {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e)
        {
            Toast.makeText(v.getContext(),"Unable to find play store app",Toast.LENGTH_SHORT).show();
        }
    }

    public void RecommendationsBttnOnClick(View v)
    {
        Intent mIntent = new Intent(v.getContext(),Recommendations.class);
        // The extra tells Recommendations which mode to show.
        mIntent.putExtra("ActivityType", "Recommendations");
        startActivity(mIntent);
    }

    public void ShareAppBttnOnClick(View v)
    {
        // getInstance returns the shared analytics instance, the same one the field holds.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();

        mFirebaseAnalytics.logEvent("share", bundle);

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        // NEW_DOCUMENT lets the share flow open as its own entry in recents.
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out the Mr. Money Mustache App");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Check out the Mr. Money Mustache App " + "https://links.example/app");
        // A chooser lets the user pick the target app every time instead of a default.
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_chooser_string)));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "support_the_app", "support_the_app");

        TextView myTextView = findViewById(R.id.support_textview);
        // The movement method makes the text view scroll by itself when its text overflows.
        myTextView.setMovementMethod(new ScrollingMovementMethod()); // If the text is long enough to need it

    }

    public void BecomeSupporterBttnOnClick(View v)
    {
        AppUtils.showSupporterDialog(this);
    }
}
