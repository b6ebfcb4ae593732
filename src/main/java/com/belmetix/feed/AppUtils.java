package com.belmetix.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The app's static helpers. Every preference lives in the default SharedPreferences, which the
 * settings screen writes too.
 */
class AppUtils {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MMMApplication.getAppContext());
    }

    static void setPreferenceString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /** Firebase Test Lab devices carry this system setting. */
    static boolean isFirebaseTestLab(Context context) {
        return "true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
    }

    /** 0 when the key is absent or not a number. */
    static int getJsonInt(JSONObject obj, String key) {
        return obj.optInt(key, 0);
    }

    /** "" (never null) when the key is absent. */
    static String getJsonString(JSONObject obj, String key) {
        return obj.isNull(key) ? "" : obj.optString(key, "");
    }

    static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    /** Base64 text back to UTF-8 text; "" for text that is no base64. */
    static String base64Decode(String value) {
        try {
            return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
