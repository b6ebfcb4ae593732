/*
 * Looks up the device location from the ipstack check endpoint, at most once per 7 days, and
 * reports an IPInfo or an error message to the given IpCallback. A stored check date gates the
 * call, the request goes out through AppUtils.sendVolleyRequest, and the reply is parsed with
 * Gson. When the reply carries no geoname id, a GeoNames nearby search on its coordinates fills in
 * city, coordinates and geoname id before success is reported.
 */
package com.belmetix.feed;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Date;

import timber.log.Timber;

/**
 * Finds the location by calling out to ipstack.
 */
class IpLocator {

    static String logTag = "IPLocation";
    static int requestId = 5747996;

    static void lookupLocation(Context context, IpCallback callback) {

        Timber.d("IPLocation is being called");

        // only check once a week
        Calendar checkDate = Calendar.getInstance();
        // Example: called on day 10, the cutoff is day 3; a last check on day 5 is after it and
        // blocks, while one on day 2 does not. The epoch default lets the first call through.
        checkDate.add(Calendar.DATE, -7);
        Date lastChecked = AppUtils.getPreferenceDate("IPSTACK_LASTCHECK", DateConstants.minDate);
        if(lastChecked.after(checkDate.getTime())) {
            Timber.w("IPStack ran recently. Will only try once every 7 days");
            callback.onError(String.format("IPLocation request blocked. Recently ran on %s", AppUtils.formatShortDate(AppUtils.getPreferenceDate("IPSTACK_LASTCHECK", DateConstants.minDate))));
            return;
        }

        // The check date is saved before the request, so a failed request still starts the 7-day
        // wait.
        AppUtils.setPreferenceDate("IPSTACK_LASTCHECK", new Date());
        Bundle ipstackAnalyticsBundle = new Bundle();
        FirebaseAnalytics.getInstance(context).logEvent("ipstack_request", ipstackAnalyticsBundle);

        String accessKey = "YOUR_IPSTACK_ACCESS_KEY";
        String url = String.format("https://api.ipstack.com/check?access_key=%s", accessKey);

        AppUtils.sendVolleyRequest(context.getApplicationContext(), url, logTag, null, new RemoteCallback() {
            @Override
            public void onError(String response) {
                Timber.e("IPLocation error: %s", response);
                callback.onError("IPLocation request failed.");
            }

            @Override
            public void onSuccess(String response) {
                Timber.d("Received response from IPLocation: %s", response);
                try {
                    // An empty reply parses to null, and a reply without a location object leaves
                    // location null; either throws inside this try and is reported as a parse
                    // error.
                    IPInfo info = new com.google.gson.GsonBuilder().setLenient().create().fromJson(response, IPInfo.class);
                    if(info.location.geoname_id != null) {
                        callback.onSuccess(info);
                    } else {
                        GeonamesClient.findNearby(context, info.latitude, info.longitude, new GeoCallback() {
                            @Override
                            public void onSuccess(GeoResponse response) {
                                if(response.geonames != null && response.geonames.length > 0) {
                                    // Only the first GeoNames result is used; is_eu is carried
                                    // over from the ipstack reply.
                                    GeoName geoname = response.geonames[0];
                                    info.longitude = Double.parseDouble(geoname.lng);
                                    info.latitude = Double.parseDouble(geoname.lat);
                                    info.city = geoname.name;
                                    info.location = new IPInfoLocation(geoname.geonameId, info.location.is_eu);
                                    callback.onSuccess(info);
                                } else {
                                    callback.onError("IPLocation GeoNames lookup failed with 0 results");
                                }
                            }

                            @Override
                            public void onError(String rawResponse) {
                                callback.onError("IPLocation GeoNames lookup failed");
                            }
                        });
                    }
                } catch (Exception ex) {
                    Timber.e("IPLocation error after success: %s", ex.toString());
                    callback.onError("IPLocation parse error.");
                }
            }
        });
    }
}
