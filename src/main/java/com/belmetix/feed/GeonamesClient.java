/*
 * Queries the public Geonames service for places from its cities5000 set, either the ones nearest
 * a point or those whose name equals a given one inside a box around a point. Both lookups fill a
 * URL template with Locale.US and go through fetchGeonames. fetchGeonames sends the request with
 * AppUtils.sendVolleyRequest, parses the body with Gson into GeoResponse and hands it to the
 * GeoCallback. Failures reach cb.onError: transport and parse failures as fixed short messages,
 * and setup exceptions in searchByName as their own text.
 */
package com.belmetix.feed;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.Locale;

import timber.log.Timber;

class GeonamesClient {

    /**
     * Formatted with Locale.US, so the coordinates keep a decimal point whatever the device's
     * locale.
     */
    private static String searchUrlFormat = "https://secure.geonames.org/searchJSON?north=%.8f&south=%.8f&east=%.8f&west=%.8f&name_equals=%s&cities=cities5000&maxRows=10&username=%s";
    /**
     * Placeholders in order: latitude, longitude, username.
     */
    private static String nearbyUrlFormat = "https://secure.geonames.org/findNearbyJSON?lat=%.8f&lng=%.8f&cities=cities5000&username=%s";
    private static String geonamesUsername = "YOUR_GEONAMES_USERNAME";

    static String sourceName = "Geonames";

    static void findNearby(Context ctx, Double lat, Double lng, GeoCallback cb) {
        fetchGeonames(ctx, String.format(Locale.US, nearbyUrlFormat, lat, lng, geonamesUsername), cb);
    }

    /**
     * The code reads boundingBox[0] as the south-west corner and [1] as the north-east one. The
     * format arguments follow the template's north, south, east, west order. The name is
     * URL-encoded as UTF-8 so that spaces and non-ASCII letters survive in the query.
     */
    static void searchByName(Context ctx, String name, Double lat, Double lng, Double distance, GeoCallback cb) {
        GeoLocation point = GeoLocation.fromDegrees(lat, lng);
        GeoLocation[] boundingBox = point.getBoundingBox(distance);
        Double south = boundingBox[0].getLatitude();
        Double west = boundingBox[0].getLongitude();
        Double north = boundingBox[1].getLatitude();
        Double east = boundingBox[1].getLongitude();
        try {
            FirebaseAnalytics.getInstance(ctx).logEvent("geoname_lookup", null);

            name = URLEncoder.encode(name, "UTF-8");
            fetchGeonames(ctx, String.format(Locale.US, searchUrlFormat, north, south, east, west, name, geonamesUsername), cb);
        } catch (Exception e) {
            Timber.e(e.toString());
            cb.onError(e.toString());
        }
    }

    /**
     * Passes the application context, so the pending request holds no reference to an activity.
     * The error text from the transport is not forwarded; the callback sees only a fixed message.
     */
    static void fetchGeonames(Context ctx, String url, GeoCallback cb) {
        Timber.d("inside geonames");
        AppUtils.sendVolleyRequest(ctx.getApplicationContext(), url, sourceName, null,
                new RemoteCallback() {
                    @Override
                    public void onSuccess(String geoResponse) {
                        Timber.d("Received response from GeoResponse: %s", geoResponse);
                        GeoResponse response = null;
                        try {
                            response = new Gson().fromJson(geoResponse, GeoResponse.class);
                            cb.onSuccess(response);
                        } catch (Exception e) {
                            cb.onError("GeoResponse parse error.");
                        }
                    }

                    @Override
                    public void onError(String error) {
                        cb.onError("GeoResponse request failed.");
                    }

                });

    }

}
