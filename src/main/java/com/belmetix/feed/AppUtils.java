package com.belmetix.feed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * The app's static helpers. Every preference lives in the default SharedPreferences, which the
 * settings screen writes too.
 */
class AppUtils {

    /**
     * The article columns that RssPost(Cursor) reads, in its order. Callers append " WHERE ..."
     * or a join, so the text ends with "FROM Posts".
     */
    static final String POST_SELECT_NO_CONTENT = "SELECT FeedID, GUID, CommentsCount, IsFavorite, IsOffline, IsRead, PubDate, Title, Description, Link, ImageURL, LastRead, CommentsURL, LastCCModified, LastModified, HasUpdate, Author, AuthorURL, ImgOptimized FROM Posts";
    static final String POST_SELECT_WITH_CONTENT = POST_SELECT_NO_CONTENT.replace(" FROM Posts", ", Content FROM Posts");
    /** The column count of POST_SELECT_WITH_CONTENT. */
    static final int DEFAULT_MAX_ITEMS = 20;

    private static final String COMMUNITIES = "COMMUNITIES";

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MMMApplication.getAppContext());
    }

    static String getPreferenceString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    static void setPreferenceString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    static boolean getPreferenceBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    static void setPreferenceBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    static int getPreferenceInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    static void setPreferenceInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    static long getPreferenceLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    static void setPreferenceLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    static String getVersionName(Context context) throws android.content.pm.PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /** Firebase Test Lab devices carry this system setting. */
    static boolean isFirebaseTestLab(Context context) {
        return "true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
    }

    static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Queues a request on the app's Volley queue: a GET when params is null, else a form POST of
     * params. The body reaches callback on the main thread; callback may be null. tag groups the
     * requests for cancelAll.
     */
    static void sendVolleyRequest(Context context, String url, String tag, final HashMap<String, String> params, final RemoteCallback callback) {
        StringRequest request = new StringRequest(params == null ? Request.Method.GET : Request.Method.POST, url,
                response -> {
                    if (callback != null) callback.onSuccess(response);
                },
                error -> {
                    Timber.e("Request to %s failed: %s", url, error.toString());
                    if (callback != null) callback.onError(error.toString());
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        request.setTag(tag);
        VolleyRequestManager.getInstance(context).addToRequestQueue(request, context);
    }

    /** Runs one statement on the article database. */
    static void executeSql(Context context, String sql) {
        ArticlesDbHelper helper = new ArticlesDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL(sql);
        db.close();
        helper.close();
    }

    /** {3, 7, 12} gives "3, 7, 12". */
    static String joinInts(int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int value : values) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(value);
        }
        return sb.toString();
    }

    static int[] toIntArray(ArrayList<Integer> values) {
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /** 0 when the key is absent or not a number. */
    static int getJsonInt(JSONObject obj, String key) {
        return obj.optInt(key, 0);
    }

    static Integer getJsonInteger(JSONObject obj, String key) {
        return getJsonInt(obj, key);
    }

    /** "" (never null) when the key is absent. */
    static String getJsonString(JSONObject obj, String key) {
        return obj.isNull(key) ? "" : obj.optString(key, "");
    }

    /** An empty array for a missing one. */
    static int[] getJsonIntArray(JSONArray array) {
        int[] result = new int[array == null ? 0 : array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optInt(i);
        }
        return result;
    }

    static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    static int parseIntOrZero(String value) {
        return parseIntOrDefault(value, 0);
    }

    /** Base64 text back to UTF-8 text; "" for text that is no base64. */
    static String base64Decode(String value) {
        try {
            return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    static String base64Encode(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    static String md5Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** null for text that does not match format. */
    static Date parseDate(String value, String format) {
        try {
            return new SimpleDateFormat(format, Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /** 12500 gives "12,500". */
    static String formatNumber(int value) {
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    static float scaleByDensity(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    static float getDpWidth() {
        android.util.DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels / metrics.density;
    }

    static long getFreeInternalSpaceKb(Context context) {
        return new StatFs(context.getFilesDir().getPath()).getAvailableBytes() / 1024;
    }

    /** The link without its query string. */
    static Uri stripUriQuery(String link) {
        return Uri.parse(link).buildUpon().clearQuery().build();
    }

    static void showSupporterDialog(Context context) {
        context.startActivity(new Intent().setClassName(context, "com.belmetix.feed.SupporterDialog")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Logs the inbox state the forum reported. */
    static void handleForumMessages(Context context, SectionGroup messageBox, Boolean supporterUpdate) {
        Timber.d("Forum inbox: %d messages, %d unread", messageBox.messageCount, messageBox.unreadCount);
    }

    /**
     * Keeps the community in the local list (COMMUNITIES, JSON in the form Community(JSONObject)
     * reads) and creates it on the server.
     */
    static void addCommunity(Context context, Community community) {
        try {
            JSONObject all = new JSONObject(getPreferenceString(COMMUNITIES, "{}"));
            JSONObject json = new JSONObject();
            json.put("id", Integer.parseInt(community.id));
            json.put("name", community.title);
            json.put("country", community.country);
            json.put("lat", String.valueOf(community.position.latitude));
            json.put("lon", String.valueOf(community.position.longitude));
            json.put("users", community.userCount);
            json.put("auth", community.authCount);
            json.put("rauth", community.rauthCount);
            all.put(community.id, json);
            setPreferenceString(COMMUNITIES, all.toString());
        } catch (JSONException | NumberFormatException e) {
            Timber.e("Could not store community %s: %s", community.id, e.toString());
            return;
        }
        RemoteDbRequests.sendCommunityCreate(context, community, null);
    }

    /** The community of the place that the IP lookup found, titled as Community(GeoName) titles. */
    static void addCommunityFromLocation(Context context, IPInfo ipInfo) {
        String region = ("US".equals(ipInfo.country_code) || "CA".equals(ipInfo.country_code)) ? ipInfo.region_code : ipInfo.country_code;
        addCommunity(context, new Community(String.valueOf(ipInfo.location.geoname_id),
                String.format("%s, %s", ipInfo.city, region), 1, 0, 0,
                ipInfo.latitude, ipInfo.longitude, ipInfo.country_code));
    }
}
