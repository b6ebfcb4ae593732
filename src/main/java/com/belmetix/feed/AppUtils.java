/*
 * Gathers the app's static helpers. They cover typed reads and writes of the default preferences;
 * parsing and formatting of numbers, dates, JSON, base64 and HTML; display and view utilities; and
 * launchers for the app's screens, dialogs and links. The preferences are the state these helpers
 * share: the current post, the supporter expiration, the sync settings and the stored community
 * list all pass through the prefs() accessors, so readers see what the setters last applied.
 * Network work goes either to the Volley queue, with callbacks on the main thread, or through the
 * blocking postJson.
 */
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
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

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
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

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
    /**
     * Inserts ", Content" before the FROM clause, so Content becomes the last selected column.
     * POST_SELECT_NO_CONTENT selects 19 columns, and Content makes the 20 of POST_COLUMN_COUNT, at
     * zero-based index 19. Changing either column list means changing POST_COLUMN_COUNT and the
     * cursor reader in the same order.
     */
    static final String POST_SELECT_WITH_CONTENT = POST_SELECT_NO_CONTENT.replace(" FROM Posts", ", Content FROM Posts");
    /** The column count of POST_SELECT_WITH_CONTENT. */
    static final int POST_COLUMN_COUNT = 20;

    /**
     * Preference key of the stored community list, a JSON object whose keys are community ids.
     */
    private static final String COMMUNITIES = "COMMUNITIES";
    /**
     * Preference key of the current post, stored by setCurrentGuid as "<major>-<minor>" text.
     */
    private static final String CURRENT_POST = "CURRENT_POST";
    /**
     * Unique WorkManager name of the periodic sync, so enqueueing replaces the same job and
     * cancelling finds it.
     */
    private static final String SYNC_WORK = "MMMSyncJob";
    /**
     * Serves both as the notification id and as the PendingIntent request code, so notify and
     * cancel in handleForumMessages address the same single notification.
     */
    private static final int MESSAGES_NOTIFICATION = -1;

    /**
     * Reads through the application context, so the helpers need no Context argument and never
     * hold an activity. Every setter below uses apply(), which updates the in-memory values at
     * once and writes to disk in the background.
     */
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

    /**
     * Returns 0 when the package manager cannot find the app's own package, rather than throwing
     * as getVersionName does.
     */
    static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Unlike getVersionCode, a missing package reaches the caller as NameNotFoundException.
     */
    static String getVersionName(Context context) throws android.content.pm.PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    static Date getPreferenceDate(String key, Date defaultValue) {
        // Long.MIN_VALUE marks an absent key, so any stored time, including 0, comes back as a
        // Date, and only a missing key yields defaultValue.
        long millis = prefs().getLong(key, Long.MIN_VALUE);
        return millis == Long.MIN_VALUE ? defaultValue : new Date(millis);
    }

    static void setPreferenceDate(String key, Date value) {
        prefs().edit().putLong(key, value.getTime()).apply();
    }

    /** The post the reader shows now ("CURRENT_POST", feed and guid); (0, 0) before the first. */
    static PostKey getCurrentGuid() {
        // "12-345" splits into "12" and "345" and gives PostKey(12, 345). Text without a dash
        // gives (n, 0), and parts that are not numbers become 0 through parseIntOrZero.
        String[] parts = getPreferenceString(CURRENT_POST, "0-0").split("-");
        return new PostKey(parseIntOrZero(parts[0]), parts.length > 1 ? parseIntOrZero(parts[1]) : 0);
    }

    static void setCurrentGuid(PostKey post) {
        // Writes the form that getCurrentGuid splits back on "-".
        setPreferenceString(CURRENT_POST, post.major + "-" + post.minor);
    }

    /** Whether the article list left its order for the reader to follow (PostsCache holds it). */
    static boolean isFilterPersistent(Context context) {
        ArticlesDbHelper helper = new ArticlesDbHelper(context);
        // The cursor closes through try-with-resources before the finally block closes the helper.
        try (android.database.Cursor c = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM PostsCache", null)) {
            // COUNT(*) yields one row, so the count decides: an empty PostsCache gives false, and
            // moveToFirst guards a cursor with no row.
            return c.moveToFirst() && c.getInt(0) > 0;
        } finally {
            helper.close();
        }
    }

    /** Firebase Test Lab devices carry this system setting. */
    static boolean isFirebaseTestLab(Context context) {
        return "true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
    }

    static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Queues a request on the app's Volley queue: a GET when params is null, else a form POST of
     * params. The body reaches callback on the main thread; callback may be null. tag groups the
     * requests for cancelAll.
     */
    static void sendVolleyRequest(Context context, String url, String tag, final HashMap<String, String> params, final RemoteCallback callback) {
        // A null params map selects GET; any map, even an empty one, selects POST, and Volley
        // form-encodes what getParams returns as the body.
        StringRequest request = new StringRequest(params == null ? Request.Method.GET : Request.Method.POST, url,
                response -> {
                    if (callback != null) callback.onSuccess(response);
                },
                error -> {
                    // The failure is logged with the url and reaches callback as the error's text,
                    // not as the error object.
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

    /** Whether the device is one of the app's test devices: Test Lab, or the emulator. */
    static boolean isTestDevice(Context context) {
        return isFirebaseTestLab(context) || android.os.Build.FINGERPRINT.startsWith("generic");
    }

    /** Runs one statement on the article database. */
    static void executeSql(Context context, String sql) {
        // Opens a writable database, runs the statement and closes both the database and the
        // helper. execSQL returns nothing, so sql is meant for a single statement that has no
        // result rows.
        ArticlesDbHelper helper = new ArticlesDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL(sql);
        db.close();
        helper.close();
    }

    /** {3, 7, 12} gives "3, 7, 12". */
    static String joinInts(int[] values) {
        // The separator goes before every value but the first, so an empty array gives "" and {5}
        // gives "5".
        StringBuilder sb = new StringBuilder();
        for (int value : values) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(value);
        }
        return sb.toString();
    }

    static int[] toIntArray(ArrayList<Integer> values) {
        // Copies by index, unboxing each Integer; an empty list gives an empty array.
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
        // Boxes the result of getJsonInt, so it is never null, and an absent key gives 0.
        return getJsonInt(obj, key);
    }

    /** "" (never null) when the key is absent. */
    static String getJsonString(JSONObject obj, String key) {
        // isNull is true both for an absent key and for a JSON null, so neither becomes the text
        // "null". Other values come back as their text, so the number 5 gives "5".
        return obj.isNull(key) ? "" : obj.optString(key, "");
    }

    /** An empty array for a missing one. */
    static int[] getJsonIntArray(JSONArray array) {
        // A null array gives length 0, so the loop never reads it. Elements that are not numbers
        // become 0 through optInt.
        int[] result = new int[array == null ? 0 : array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optInt(i);
        }
        return result;
    }

    static int parseIntOrDefault(String value, int defaultValue) {
        try {
            // Surrounding white space is trimmed first, so " 42 " gives 42. "4.2", "" and null
            // give defaultValue; null reaches the catch as a NullPointerException from trim.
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
            // Base64.DEFAULT accepts line breaks in the input, and the decoded bytes are read as
            // UTF-8. Bad padding or characters throw IllegalArgumentException, which is caught
            // below.
            return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    static String base64Encode(String value) {
        // NO_WRAP keeps the output on one line with no trailing newline, and base64Decode reads it
        // back to the same text.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    static String md5Hex(String value) {
        try {
            // MD5 gives 16 bytes and each becomes two hex digits, so the result is always 32
            // characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a byte as its unsigned value, so -1 gives "ff" rather than a sign,
                // and 5 is padded to "05".
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected; the exception is
            // rethrown unchecked rather than returning a partial value.
            throw new IllegalStateException(e);
        }
    }

    /** null for text that does not match format. */
    static Date parseDate(String value, String format) {
        try {
            // A new SimpleDateFormat is made per call because instances are not thread-safe.
            // Locale.US makes English month and day names parse on any device, and parse reads
            // from the start of value, ignoring trailing text.
            return new SimpleDateFormat(format, Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /** "a:b:c" and ':' give 2. */
    static int countChar(String text, char c) {
        int count = 0;
        // Counts every occurrence, adjacent ones included, so "::" with ':' gives 2 and an empty
        // text gives 0.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) count++;
        }
        return count;
    }

    static Spanned htmlToSpanned(String html) {
        // A null html is treated as empty and gives an empty Spanned. FROM_HTML_MODE_LEGACY
        // separates block elements with blank lines.
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    /** The text of the html, without tags, entities decoded. */
    static String htmlToText(String html) {
        return htmlToSpanned(html).toString();
    }

    /** Each sentence trimmed, with its white space folded and a full stop at its end; empty ones dropped. */
    static String[] normalizeSentences(String[] sentences) {
        ArrayList<String> result = new ArrayList<>();
        for (String sentence : sentences) {
            // Runs of white space, line breaks included, collapse to one space before trimming. So
            // "  Hello", a line break, then "world " gives "Hello world.", while a sentence
            // already ending in '.', '!', '?' or ':' keeps its end unchanged.
            String text = sentence.replaceAll("\\s+", " ").trim();
            if (text.isEmpty()) continue;
            if (!text.matches(".*[.!?:]$")) text += ".";
            result.add(text);
        }
        return result.toArray(new String[0]);
    }

    /** "https://a.example/b" gives "a.example/b". */
    static String stripScheme(String url) {
        // Only a leading scheme followed by "://" is removed, so "mailto:x" has no "//" and stays
        // unchanged; null gives "".
        return url == null ? "" : url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
    }

    /** A stored date ("yyyy-MM-dd HH:mm:ss") as the short date of the device's locale; the text itself when it is no such date. */
    static String formatSqlDateShort(String sqlDate) {
        // A null sqlDate is parsed as "", which fails, and comes back as the text "null" through
        // String.valueOf.
        Date date = parseDate(sqlDate == null ? "" : sqlDate, "yyyy-MM-dd HH:mm:ss");
        return date == null ? String.valueOf(sqlDate) : formatShortDate(date);
    }

    static String formatShortDate(Date date) {
        // Uses the device's default locale in the MEDIUM style and drops the time of day.
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(date);
    }

    /** value read with inFormat and written with outFormat, or as a short date when outFormat is empty. */
    static String parseAndFormatDate(String value, String outFormat, String inFormat) {
        Date date = parseDate(value, inFormat);
        // An unparsable value comes back unchanged. An empty outFormat picks formatShortDate; any
        // other format is applied with Locale.US.
        if (date == null) return value;
        return outFormat.isEmpty() ? formatShortDate(date) : new SimpleDateFormat(outFormat, Locale.US).format(date);
    }

    /** The same wall-clock time moved from one zone to another. */
    static Date convertTimeZone(Date date, TimeZone from, TimeZone to) {
        // Both offsets are taken at the date's own instant. For example, 10:00 UTC moved from UTC
        // (offset 0) to a zone at +2 hours (7,200,000 ms) gains 7,200,000 ms and reads 12:00 in
        // UTC; swapping from and to undoes this.
        return new Date(date.getTime() - from.getOffset(date.getTime()) + to.getOffset(date.getTime()));
    }

    /** Years, with fractions, between two dates "yyyy-MM-dd"; 0 when either is no date. */
    static double yearsBetweenStrings(String a, String b) {
        Date first = parseDate(a, "yyyy-MM-dd");
        Date second = parseDate(b, "yyyy-MM-dd");
        if (first == null || second == null) return 0;
        // Math.abs makes the order of a and b irrelevant, and a year counts as 365.25 days, so two
        // dates 366 days apart give about 1.002.
        return Math.abs(first.getTime() - second.getTime()) / (365.25 * 24 * 3600 * 1000);
    }

    /** 950 gives "950", 12500 gives "12.5K", 3400000 gives "3.4M". */
    static String formatCount(int count) {
        // 1000 gives 1.0, trimmed to "1K". Negative counts are below 1000 and print as plain
        // numbers.
        if (count < 1000) return String.valueOf(count);
        if (count < 1000000) return trimZero(count / 1000.0) + "K";
        return trimZero(count / 1000000.0) + "M";
    }

    private static String trimZero(double value) {
        // One decimal in Locale.US keeps the separator a dot, which the ".0" check needs: 12.0
        // gives "12", and 12.5 stays "12.5".
        String text = String.format(Locale.US, "%.1f", value);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    /** 12500 gives "12,500". */
    static String formatNumber(int value) {
        // Always groups with US commas, whatever the device locale.
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    static float scaleByDensity(float dp, Context context) {
        // Returns pixels unrounded, so 10 dp at density 2.625 gives 26.25.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    static int dpToPx(int dp, Resources resources) {
        // Rounds to whole pixels, so 10 dp at density 2.625 gives 26.25, which rounds to 26.
        return Math.round(dp * resources.getDisplayMetrics().density);
    }

    static float getDpWidth() {
        // System resources describe the whole display, not the app's window or configuration, so
        // 1080 pixels at density 2.625 give about 411 dp.
        android.util.DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels / metrics.density;
    }

    static long getFreeInternalSpaceKb(Context context) {
        // Takes the available bytes on the volume of the files directory and truncates them to
        // whole kilobytes, so 1,500 bytes gives 1.
        return new StatFs(context.getFilesDir().getPath()).getAvailableBytes() / 1024;
    }

    /** The link without its query string. */
    static Uri stripUriQuery(String link) {
        // Only the query is cleared; the scheme, host, path and fragment stay.
        return Uri.parse(link).buildUpon().clearQuery().build();
    }

    /** The RecyclerView that holds a view, walking up its parents; null when there is none. */
    static RecyclerView findRecyclerView(ViewParent parent) {
        // The walk starts from a parent, so the view itself is never returned. A RecyclerView
        // ancestor at any depth ends the walk, and reaching the root leaves parent null, which the
        // cast passes through.
        while (parent != null && !(parent instanceof RecyclerView)) {
            parent = parent.getParent();
        }
        return (RecyclerView) parent;
    }

    static int getReadIcon(boolean isRead) {
        return isRead ? R.drawable.ic_drafts_black_24dp : R.drawable.ic_email_black_24dp;
    }

    static int getFavoriteIcon(boolean isFavorite) {
        return isFavorite ? R.drawable.ic_favorite_black_24dp : R.drawable.ic_favorite_border_black_24dp;
    }

    static int getCloudIcon(boolean isOffline) {
        return isOffline ? R.drawable.ic_cloud_done_black_24dp : R.drawable.ic_cloud_download_black_24dp;
    }

    static <T> Collection<T> sparseArrayToLinkedList(SparseArray<T> array) {
        // Values follow the array's index order, which is ascending key order, and the keys
        // themselves are dropped.
        LinkedList<T> list = new LinkedList<>();
        for (int i = 0; i < array.size(); i++) {
            list.add(array.valueAt(i));
        }
        return list;
    }

    static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token; a missing input service is skipped.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    static void scrollToBottom(ScrollView scrollView) {
        // Posted to the view's queue so the scroll runs after pending layout, when the content's
        // full height is known. Run at once, it could stop short of newly added content.
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }

    /** A text's links open through openUrl. */
    static android.text.method.MovementMethod createLinkHandler(Context context) {
        // Clicks open the url through openUrl. The link's text and type are ignored, and long
        // clicks do nothing.
        return new LinkMovementHelper(new LinkMovementHelper.Listener() {
            @Override
            public void onLinkClicked(String text, String url, LinkMovementHelper.LinkType type) {
                openUrl(context, url);
            }

            @Override
            public void onLinkLongClicked(String text) {
            }
        }, context);
    }

    /** The link with the app's campaign parameters, for pages opened outside the app. */
    static Uri buildDefaultUtmUri(String url) {
        return buildUtmUri(url, "app");
    }

    private static Uri buildUtmUri(String url, String source) {
        // appendQueryParameter adds to any existing query, so a link with a=1 keeps it and gains
        // the three utm parameters; source becomes utm_campaign.
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("utm_source", "mmmapp")
                .appendQueryParameter("utm_medium", "android")
                .appendQueryParameter("utm_campaign", source)
                .build();
    }

    static void openUrl(Context context, String url) {
        // Plain links open untracked, straight in the viewer.
        openUrl(context, url, "", false, "");
    }

    /**
     * Opens a link: the app's own mmmapp://becomesupporter in the app, anything else in the
     * browser, with the campaign parameters of source when tracked. title is not shown.
     */
    static void openUrl(Context context, String url, String title, boolean tracked, String source) {
        // Any link starting with this prefix, whatever follows, opens the supporter dialog instead
        // of a viewer.
        if (url.startsWith("mmmapp://becomesupporter")) {
            showSupporterDialog(context);
            return;
        }
        Uri uri = tracked ? buildUtmUri(url, source) : Uri.parse(url);
        // FLAG_ACTIVITY_NEW_TASK lets context be a non-activity, such as the application context;
        // without the flag, starting from such a context throws.
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Records the recommendation's click, then opens its link. */
    static void openUrlWithRecommendation(Context context, String url, String name) {
        android.os.Bundle params = new android.os.Bundle();
        params.putString("recommendation", name);
        params.putString("url", url);
        // The analytics event is logged before the link opens, with the recommendation's name and
        // the untagged url as parameters.
        com.google.firebase.analytics.FirebaseAnalytics.getInstance(context).logEvent("recommendation_click", params);
        openUrl(context, url, "", true, "recommendation");
    }

    static void openSubscribe(Context context) {
        // Passes through openUrl's app-link branch, which shows the supporter dialog.
        openUrl(context, "mmmapp://becomesupporter");
    }

    /** The gravatar image of an e-mail's md5 hash, size pixels square. */
    static String getGravatarUrl(Context context, String md5, int size) {
        // d=identicon asks for a generated pattern when the hash has no image, and s sets the edge
        // length in pixels.
        return String.format(Locale.US, "https://www.gravatar.com/avatar/%s?s=%d&d=identicon", md5, size);
    }

    static String getGravatarProfileUrl(Context context, String md5) {
        return "https://www.gravatar.com/" + md5;
    }

    /** Avatar type 2 is the picture the user uploaded; any other is the gravatar of the hash. */
    static String getAvatarUrl(Context context, String id, int avatarType, String gravatarHash, int size) {
        // Any avatarType other than AppConfig.AVATAR_UPLOADED falls back to the gravatar of
        // gravatarHash at size pixels. The uploaded picture is found by id and does not use size.
        if (avatarType == AppConfig.AVATAR_UPLOADED) {
            return String.format(Locale.US, "https://forum.blog.example/app/avatars/%s.webp", id);
        }
        return getGravatarUrl(context, gravatarHash, size);
    }

    /** The value of the setting key that ships with the app (a string resource of that name); "" when there is none. */
    static String getConfigString(Context context, String key) {
        // getIdentifier returns 0 when no string resource has that name, and that maps to "".
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    /** POSTs json to url and returns the reply's body. Blocks: call it off the main thread. */
    static String postJson(String url, String json) throws java.io.IOException {
        okhttp3.Request request = new okhttp3.Request.Builder().url(url)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.get("application/json; charset=utf-8"), json)).build();
        // execute blocks and does not throw for error statuses, so the body of an error reply
        // comes back like any other. try-with-resources closes the response.
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            // A reply without a body gives "".
            return response.body() == null ? "" : response.body().string();
        }
    }

    /** The post's link carrying mmmapppostid=<feed>-<guid>, which parsePostIdFromUrl reads back. */
    static Uri getDeepLink(RssPost post) {
        // Adds to the link's existing query, joining the feed id and guid with "-" as CURRENT_POST
        // does, so feed 12 and guid 345 give mmmapppostid=12-345.
        return Uri.parse(post.getLink()).buildUpon()
                .appendQueryParameter("mmmapppostid", post.getFeedId() + "-" + post.getGuid()).build();
    }

    /** The feed and guid of a link's mmmapppostid parameter (any case), or (0, 0) when it has none. */
    static PostKey parsePostIdFromUrl(String url) {
        // Only the first match counts, and it must follow '?' or '&', so a query
        // "?x=1&MMMAPPPOSTID=12-345" gives (12, 345).
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[?&]mmmapppostid=(\\d+)-(\\d+)").matcher(url);
        return m.find() ? new PostKey(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))) : new PostKey(0, 0);
    }

    static void showSupporterDialog(Context context) {
        context.startActivity(new Intent(context, SupporterDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The intro's forum sign-in and profile slides, titled "Sign In". */
    static void startSignIn(Context context) {
        context.startActivity(new Intent(context, AppIntroActivity.class).putExtra("FromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Offers the forum sign-in to a user who needs it. */
    static void showSignInDialog(Context context) {
        // Only OK starts the sign-in; cancel just dismisses the dialog.
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle("Sign In")
                .setMessage("Sign in to the forum to have a profile. Sign in now?")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> startSignIn(context))
                .create().show();
    }

    /** Tells an anonymous user that a profile needs a display name, which the sign-in slides set. */
    static void showAnonymousDialog(Context context) {
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle("Anonymous")
                .setMessage("You are anonymous. Choose a display name to have a profile. Choose one now?")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> startSignIn(context))
                .create().show();
    }

    /** The feed manager, showing only the feeds with the tag; "" shows every feed. */
    static void showFeedSelectDialog(Context context, String tag) {
        // FilterTag carries the tag to FeedSelectDialog; showAllFeeds leaves this extra out
        // entirely.
        context.startActivity(new Intent(context, FeedSelectDialog.class).putExtra("FilterTag", tag)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static void showAllFeeds(Context context) {
        context.startActivity(new Intent(context, FeedSelectDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** A non-supporter who asked for a supporter feature is offered the subscription. */
    static void showPremiumRequired(Context context) {
        // The toast shows first, and the dialog then opens above the current screen.
        android.widget.Toast.makeText(context, R.string.pref_supporter_level_required, android.widget.Toast.LENGTH_SHORT).show();
        showSupporterDialog(context);
    }

    /**
     * Stores what the store reports: a bought subscription makes the user a supporter for a year
     * from its purchase (SUPPORTER_EXPIRATION, which AppConfig.isSupporter reads); none ends it.
     */
    static void updateSupporterStatus(Context context, java.util.List<com.android.billingclient.api.Purchase> purchases) {
        // With an empty list the loop never runs, and 0 and false are stored.
        long expiration = 0;
        boolean autoRenew = false;
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            // Each purchase lasts 365 days from its purchase time in milliseconds, and the latest
            // end wins: purchases at T and at T plus 10 days store T plus 375 days.
            expiration = Math.max(expiration, purchase.getPurchaseTime() + 365L * 24 * 3600 * 1000);
            // Becomes true when any one of the purchases renews itself.
            autoRenew |= purchase.isAutoRenewing();
        }
        setPreferenceLong("SUPPORTER_EXPIRATION", expiration);
        setPreferenceBoolean("SUPPORTER_IS_AUTORENEW", autoRenew);
    }

    /** Tells the user of unread private messages with a notification that opens the inbox. */
    static void handleForumMessages(Context context, SectionGroup messageBox, Boolean supporterUpdate) {
        Timber.d("Forum inbox: %d messages, %d unread", messageBox.messageCount, messageBox.unreadCount);
        android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // A null or zero unread count removes any earlier notification instead of posting one.
        if (messageBox.unreadCount == null || messageBox.unreadCount < 1) {
            manager.cancel(MESSAGES_NOTIFICATION);
            return;
        }
        // FLAG_IMMUTABLE keeps whoever fires the intent from changing it, and newer Android
        // releases require a mutability flag on a PendingIntent.
        android.app.PendingIntent open = android.app.PendingIntent.getActivity(context, MESSAGES_NOTIFICATION,
                new Intent(context, MessagingActivity.class), android.app.PendingIntent.FLAG_IMMUTABLE);
        // Posts on the articles channel, whose id comes from a string resource. Auto-cancel
        // removes the notification when it is tapped, and a later call with the same id replaces
        // its text.
        manager.notify(MESSAGES_NOTIFICATION, new androidx.core.app.NotificationCompat.Builder(context, context.getString(R.string.NotificationChannelID_Articles))
                .setSmallIcon(R.drawable.logo_200_square_small)
                .setContentTitle("Private messages")
                .setContentText(messageBox.unreadCount + " unread")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }

    /**
     * Enqueues the periodic background sync (MMMSyncJob) every PREF_BACKGROUND_SYNC_FREQUENCY
     * minutes while PREF_BACKGROUND_SYNC_ENABLED holds, else cancels it.
     */
    static void scheduleBackgroundSync(Context context) {
        androidx.work.WorkManager workManager = androidx.work.WorkManager.getInstance(context.getApplicationContext());
        // Sync counts as enabled when the preference was never set; disabling cancels the unique
        // work by name.
        if (!getPreferenceBoolean("PREF_BACKGROUND_SYNC_ENABLED", true)) {
            workManager.cancelUniqueWork(SYNC_WORK);
            return;
        }
        // The frequency is stored as text in minutes, "180" by default, and unparsable text also
        // falls back to 180.
        long minutes = parseIntOrDefault(getPreferenceString("PREF_BACKGROUND_SYNC_FREQUENCY", "180"), 180);
        androidx.work.PeriodicWorkRequest request = new androidx.work.PeriodicWorkRequest.Builder(
                MMMSyncJob.class, Math.max(minutes, 15), java.util.concurrent.TimeUnit.MINUTES).build();
        // REPLACE swaps the old request for this one, so each call reschedules with the current
        // frequency.
        workManager.enqueueUniquePeriodicWork(SYNC_WORK, androidx.work.ExistingPeriodicWorkPolicy.REPLACE, request);
    }

    /** The communities kept on this device, by id. */
    static SparseArray<Community> loadCommunities(Context context) {
        SparseArray<Community> result = new SparseArray<>();
        try {
            // The stored text is one JSON object keyed by id, with each value read by
            // Community(JSONObject). A missing preference reads as "{}" and gives an empty array.
            JSONObject all = new JSONObject(getPreferenceString(COMMUNITIES, "{}"));
            java.util.Iterator<String> ids = all.keys();
            while (ids.hasNext()) {
                Community community = new Community(all.getJSONObject(ids.next()));
                // Each entry is indexed by its own id field, parsed to an int, not by its JSON
                // key.
                result.put(Integer.parseInt(community.id), community);
            }
        } catch (JSONException e) {
            // A JSON error stops the loop, but the communities read before it stay in the result.
            Timber.e("Could not read the communities: %s", e.toString());
        }
        return result;
    }

    /**
     * A user without a community gets the one of the place the IP lookup finds (at most once a
     * week); callback, which may be null, hears its title or that there is none.
     */
    static void updateCommunities(Context context, ResultCallback callback) {
        // A user whose community id is already non-zero is not looked up again, and callback hears
        // onCancel.
        if (AppConfig.getCommunityId() != 0) {
            if (callback != null) callback.onCancel();
            return;
        }
        IpLocator.lookupLocation(context, new IpCallback() {
            @Override
            public void onSuccess(IPInfo result) {
                // setCommunityFromIp picks and stores the community. The title is then read back
                // from the local list, and is "" when the id is not there.
                AppConfig.setCommunityFromIp(context, result);
                Community community = loadCommunities(context).get(AppConfig.getCommunityId());
                if (callback != null) callback.onResult(community == null ? "" : community.title);
            }

            @Override
            public void onError(String error) {
                // Lookup errors are logged and reported as onCancel, the same as when a community
                // already exists.
                Timber.d("No community from the IP lookup: %s", error);
                if (callback != null) callback.onCancel();
            }
        });
    }

    /**
     * Keeps the community in the local list (COMMUNITIES, JSON in the form Community(JSONObject)
     * reads) and creates it on the server.
     */
    static void addCommunity(Context context, Community community) {
        try {
            // Reads, changes and writes back the whole list: the stored object is parsed, this
            // entry is added, and all of it is written back.
            JSONObject all = new JSONObject(getPreferenceString(COMMUNITIES, "{}"));
            JSONObject json = new JSONObject();
            // The id must parse as an int. Text that does not throws NumberFormatException, which
            // is caught below, and then nothing is stored or sent.
            json.put("id", Integer.parseInt(community.id));
            json.put("name", community.title);
            json.put("country", community.country);
            // Coordinates are stored as text.
            json.put("lat", String.valueOf(community.position.latitude));
            json.put("lon", String.valueOf(community.position.longitude));
            json.put("users", community.userCount);
            json.put("auth", community.authCount);
            json.put("rauth", community.rauthCount);
            // Entries are keyed by the id text, so a community whose id is already stored replaces
            // that entry.
            all.put(community.id, json);
            setPreferenceString(COMMUNITIES, all.toString());
        } catch (JSONException | NumberFormatException e) {
            Timber.e("Could not store community %s: %s", community.id, e.toString());
            return;
        }
        // Sent to the server only after the local entry is written, with no callback to wait for.
        RemoteDbRequests.sendCommunityCreate(context, community, null);
    }

    /** The community of the place that the IP lookup found, titled as Community(GeoName) titles. */
    static void addCommunityFromLocation(Context context, IPInfo ipInfo) {
        // For US and Canadian places the region code follows the city; elsewhere the country code
        // does. So Toronto with region ON gives "Toronto, ON", and a city in FR gives "Paris, FR".
        String region = ("US".equals(ipInfo.country_code) || "CA".equals(ipInfo.country_code)) ? ipInfo.region_code : ipInfo.country_code;
        // The id is the GeoNames id of the place that was found, as text.
        addCommunity(context, new Community(String.valueOf(ipInfo.location.geoname_id),
                String.format("%s, %s", ipInfo.city, region), 1, 0, 0,
                ipInfo.latitude, ipInfo.longitude, ipInfo.country_code));
    }
}
