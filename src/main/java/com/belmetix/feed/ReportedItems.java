/*
 * Records a report on the device and then flags it to the server. add appends the report JSON to
 * the array stored under REPORTED_ITEMS, then asks RemoteDbRequests to flag the content by the md5
 * of the same string.
 */
package com.belmetix.feed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

/**
 * The user content this device reported (REPORTED_ITEMS, a JSON array of the reports), each also
 * flagged to the server by its md5.
 */
class ReportedItems {
    private static final String REPORTED_ITEMS = "REPORTED_ITEMS";

    static void add(Context context, String json) {
        try {
            // A missing preference starts from an empty array. A stored value that is not a JSON
            // array, or json that is not an object, throws JSONException and skips the save.
            JSONArray items = new JSONArray(AppUtils.getPreferenceString(REPORTED_ITEMS, "[]"));
            items.put(new org.json.JSONObject(json));
            AppUtils.setPreferenceString(REPORTED_ITEMS, items.toString());
        } catch (JSONException e) {
            Timber.e("Could not keep the report %s: %s", json, e.toString());
        }
        // This call is outside the try, so the server is flagged even when the local save failed.
        RemoteDbRequests.flagUserContent(context, AppUtils.md5Hex(json));
    }
}
