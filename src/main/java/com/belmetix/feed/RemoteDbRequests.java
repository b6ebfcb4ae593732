/*
 * Sends named function calls to a remote API whose URL is read from Firebase Remote Config. Most
 * public methods turn their arguments into name/value rows and pass them to
 * sendAuthenticatedRequest. That method merges the rows over the base f, i and v params from
 * buildParams and hands them to AppUtils.sendVolleyRequest under remoteDbName. With no network it
 * returns early and the callback never runs. The fire-and-forget methods pass a null callback.
 * uploadAvatar instead posts a multipart form with OkHttp, blocking on the calling thread.
 */
package com.belmetix.feed;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import timber.log.Timber;

class RemoteDbRequests {

    /**
     * The request name given to sendVolleyRequest for every call made through
     * sendAuthenticatedRequest.
     */
    static String remoteDbName = "RemoteDB";
    /**
     * The query goes under "st", and the feed filter number as a decimal string under "iv".
     */
    static void searchArticles(Context context, String query, int feedFilter, RemoteCallback callback) {
        sendAuthenticatedRequest(context,"Sa",new String[][]{{"st",query},{"iv",String.valueOf(feedFilter)}},callback);
    }
    static void flagUserContent(Context context, String hashval) {
        sendWithoutCallback(context,"FlagUgc", new String[][] {{"sv",hashval}});
    }
    /**
     * Blocks on execute(), so it must not run on Android's main thread. Posts the same f, i and v
     * values buildParams gives as form parts, plus the file as "upload". onSuccess receives the
     * raw response text, whatever the HTTP status, or a fixed message when there is no body.
     * onError receives the text of any exception. callback must not be null.
     */
    static void uploadAvatar(final String imagePath, final RemoteCallback callback) {

        try {

            OkHttpClient client = new OkHttpClient.Builder().build();

            HashMap<String,String> params = buildParams("Avu");
            String forumId = params.get("i");
            String forumVersion = params.get("v");
            // Both values are reset together, so a missing one blanks the other as well.
            if (forumId == null || forumVersion == null) {
                forumVersion = "";
                forumId = "";
            }

            File sourceFile = new File(imagePath);

            String resultMessage;

                // Guessed from the file extension; for example, a .png path gives image/png. An
                // unknown extension leaves an empty string, which MediaType.get rejects with an
                // exception that ends up in onError.
                String mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(MimeTypeMap
                                .getFileExtensionFromUrl(Uri.fromFile(sourceFile).toString()));
                if (null == mimeType) mimeType = "";

                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("f", "Avu")
                        .addFormDataPart("i", forumId)
                        .addFormDataPart("v", forumVersion)
                        .addFormDataPart("upload", sourceFile.getName(),
                                RequestBody.create(MediaType.get(mimeType), sourceFile))
                        .build();

                Request request = new Request.Builder()
                        .url(getApiUrl())
                        .post(requestBody)
                        .build();

                ResponseBody response = client.newCall(request).execute().body();

                // string() reads the whole body into memory.
                resultMessage = response != null ? response.string() : "No response returned from avatar upload";

            Timber.d(resultMessage);
            callback.onSuccess(resultMessage);
        } catch (Exception e) {
            Timber.e(e.toString());
            callback.onError(e.toString());
        }
    }

    /**
     * The latitude and longitude of community.position are sent as decimal strings.
     */
    static void sendCommunityCreate(Context context, Community community, RemoteCallback callback) {
        sendAuthenticatedRequest(context,"Ca",
                new String[][] {
                        {"ci",community.id},
                        {"cn",community.title},
                        {"lt", String.valueOf(community.position.latitude)},
                        {"ln", String.valueOf(community.position.longitude)},
                        {"cc", String.valueOf(community.country)}},
                callback);
    }

    static void deleteProperty(Context context,int propertyId) {
        sendWithoutCallback(context, "Pd",new String[][]{{"pi", String.valueOf(propertyId)}});
    }
    /**
     * A PostKey goes out as "fi" for major and "a" for minor. markRead, removeFavorite,
     * markUnread, sendFavoriteStatus and requestFeedStatus send it the same way.
     */
    static void addFavorite(Context context, PostKey favoriteId) {
        sendWithoutCallback(context,"Fa",
                new String[][]{
                        {"fi",String.valueOf(favoriteId.major)},
                        {"a", String.valueOf(favoriteId.minor)}});
    }
    static void markRead(Context context, PostKey postId) {
        sendWithoutCallback(context,"Ra",
                new String[][]{
                        {"fi",String.valueOf(postId.major)},
                        {"a", String.valueOf(postId.minor)}});
    }
    static void sendAdFlag(Context context,String feed) {
        sendWithoutCallback(context,"Aa",
                new String[][]{{"af",String.valueOf(feed)}});
    }
    /**
     * The supporter state is sent as "1" or "0", and the community id as a decimal string.
     */
    static void sendLaunchInfo(Context context) {
        sendWithoutCallback(context, "L3", new String[][] {
                {"n", AppConfig.getCommentsDisplayName()},
                {"w", AppConfig.getCommentsDisplayWebsite()},
                {"gr", AppConfig.getEmailHash()},
                {"p", AppConfig.isSupporter() ? "1" : "0"},
                {"ci", String.valueOf(AppConfig.getCommunityId())}
        });
    }
    static void removeFavorite(Context context, PostKey favoriteId) {
        sendWithoutCallback(context, "Fr", new String[][] {
                {"fi", String.valueOf(favoriteId.major)},
                {"a", String.valueOf(favoriteId.minor) }
        });
    }
    /**
     * Uses the same function name "L3" as sendLaunchInfo, but carries only the "at" row along with
     * the base params.
     */
    static void sendAccessToken(Context context, String token, RemoteCallback cb) {
        sendAuthenticatedRequest(context, "L3",new String[][] {{"at",token}},cb);
    }
    static void markUnread(Context context, PostKey postId) {
        sendWithoutCallback(context, "Rr",new String[][] {
                {"fi", String.valueOf(postId.major)},
                {"a", String.valueOf(postId.minor)}
        });
    }
    static void setUserCommunity(Context context,int communityId) {
        Timber.d("setUserCommunity communityID = %d", communityId);
        sendWithoutCallback(context,"Uc",new String[][]{{"ci",String.valueOf(communityId)}});
    }
    /**
     * The whole user goes as one JSON string under "uj".
     */
    static void sendUserSync(Context context, MmmUser user, RemoteCallback callback) {
        sendAuthenticatedRequest(context, "Sf2", new String[][] {{"uj", user.toJson()}}, callback);
    }
    static void requestCreate(Context context, RemoteCallback callback) {
        sendBareRequest(context, "Cr", callback);
    }
    static void updateProfile(Context context) {
        sendWithoutCallback(context,"Upu",
                new String[][]{{"n",AppConfig.getCommentsDisplayName()},
                        {"w",AppConfig.getCommentsDisplayWebsite()}});

    }
    static void updateProperty(Context context,int propertyId,int value) {
        sendWithoutCallback(context,"Pu",
                new String[][]{
                        {"pi",String.valueOf(propertyId)},
                        {"iv",String.valueOf(value)}});
    }
    /**
     * Same as sendFeedAlerts with an empty "ob" value.
     */
    static void sendFeedAlertsDefault(Context context,int[] feedIds, boolean perimeter,RemoteCallback callback) {
        sendFeedAlerts(context, feedIds, perimeter,"",callback);
    }
    static void deleteProperties(Context context, String propertyIds) {
        sendWithoutCallback(context, "Pbd",
                new String[][]{{"api", propertyIds}});
    }
    static void sendFeedIds(Context context, int[] feedIds, RemoteCallback callback) {
        sendAuthenticatedRequest(context, "Efc",
                new String[][]{{"afi",formatIds(feedIds)}},callback);
    }
    static void sendFavoriteStatus(Context context, PostKey postId, RemoteCallback callback) {
        sendAuthenticatedRequest(context,"Als",
                new String[][]{
                        {"fi",String.valueOf(postId.major)},
                        {"a", String.valueOf(postId.minor)}},callback);
    }
    /**
     * perimeter true is sent as "mr" "1", false as "0"; the ids are joined by formatIds.
     */
    static void sendFeedAlerts(Context context,int[] feedIds, boolean perimeter,String ontopic,RemoteCallback callback) {
        String perimeterVal = perimeter ? "1" : "0";
        sendAuthenticatedRequest(context,"Al",
                new String[][]{
                        {"afi",formatIds(feedIds)},
                        {"mr",perimeterVal},
                        {"ob",ontopic}},callback);
    }
    static void requestFeedStatus(Context context,PostKey postId, RemoteCallback callback){
        sendAuthenticatedRequest(context, "Gc",
                new String[][]{
                        {"fi",String.valueOf(postId.major)},
                        {"a", String.valueOf(postId.minor)}},callback);
    }
    static void fetchCommunity(Context context, int communityId, RemoteCallback callback) {
        sendAuthenticatedRequest(context, "Cu",
                new String[][]{{"ci",String.valueOf(communityId)}},callback);
    }
    static void requestGetFeeds(Context context, RemoteCallback callback) {
        sendBareRequest(context,"Gf",callback);
    }


    /**
     * Base map for every call. Caller rows are put afterwards, so a row named f, i or v replaces
     * the base value.
     */
    static HashMap<String,String> buildParams(String functionAbbrev) {
        HashMap<String,String> params = new HashMap<>();
        params.put("f", functionAbbrev);
        params.put("i", AppConfig.getForumOrAnonId());
        params.put("v", AppConfig.getMmmUrl());
        return params;
    }
    /**
     * Read on every call, so a newly activated Remote Config value applies to the next request.
     */
    private static String getApiUrl() { return com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString("mmmapp_api_url"); }
    private static  void sendBareRequest(Context context, String function, RemoteCallback callback) {
        sendAuthenticatedRequest(context,function,new String[][]{}, callback);
    }
    private static void sendWithoutCallback(Context context,String function, String[][] names) {
        sendAuthenticatedRequest(context, function, names, null);
    }
    /**
     * Returns at once without calling back when there is no network. Later rows with a repeated
     * name replace earlier ones. A row with fewer than two entries throws inside the try, so only
     * that row is logged and dropped.
     */
    private static void sendAuthenticatedRequest(Context context,String function, String[][] names, RemoteCallback callback) {
        Timber.d("sending authenticated request: %s",function);
        final String[] REQUIRES_AUTH = {};
        if (!AppUtils.isNetworkConnected(context)) {
            Timber.e("Cannot send authenticated request. Network is not connected");
            return;
        }
        if (Arrays.asList(REQUIRES_AUTH).contains(function) && !AppConfig.isForumLoggedIn()) {
            Timber.e("Authentication required for this RemoteDB function : %s",function);
            return;
        }
        Timber.d("Begin setting params");
        HashMap<String,String> params = buildParams(function);
        for(String[] nameValueArray : names) {
            try {
                params.put(nameValueArray[0], nameValueArray[1]);
            } catch (Exception ex) {
                Timber.e("param failure");
            }
        }
        // Only the key names are logged, not their values.
        for (String key : params.keySet()) {
            Timber.d("found a parameter %s", key);
        }
        Timber.d("End setting params");
        String url = getApiUrl();
        Timber.d(url);
        AppUtils.sendVolleyRequest(context.getApplicationContext(), url, remoteDbName, params, callback);
    }
    /**
     * Turns the commas of the joined list into dots and drops the spaces; for example, a joined
     * "3, 7, 12" becomes "3.7.12".
     */
    private static String formatIds(int[] feedIds) {
        return AppUtils.joinInts(feedIds).replace(",",".").replace(" ","");
    }

}
