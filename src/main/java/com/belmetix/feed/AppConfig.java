/*
 * Stores the user's identity and sync settings as keyed preferences through the AppUtils helpers,
 * and exchanges them with a remote service. The stored values are the community, the forum login
 * fields (the email encrypted with PreferenceCrypto), the comment display name and website, an
 * anonymous token, a synch code, the avatar type and a supporter expiry. getForumOrAnonId is the
 * identity used for sync: the forum id if one is stored, otherwise the anonymous token.
 * buildMmmUser gathers these values, plus read and favorite article groups and CalcPrefs
 * properties, into an MmmUser. performSynchronize sends that user with
 * RemoteDbRequests.sendUserSync; when the reply qualifies, it writes the server's values back into
 * preferences and the Posts table, then sends a local broadcast.
 */
package com.belmetix.feed;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import logging.Logger;

class AppConfig {

    /**
     * Avatar type codes; they are stored as strings under AVATAR_TYPE, and the default "1" read by
     * getAvatarType equals AVATAR_GRAVATAR.
     */
    static final Integer AVATAR_GRAVATAR = 1;
    static final Integer AVATAR_UPLOADED = 2;

    private static final String PREF_COMMUNITY_ID = "PREF_COMMUNITY_ID";
    private static final String PREF_FORUM_ID = "PREF_FORUM_ID";
    private static final String PREF_FORUM_EMAIL = "PREF_FORUM_EMAIL";
    private static final String PREF_FORUM_USERNAME = "PREF_FORUM_USERNAME";
    private static final String PREF_COMMENTS_DISPLAY_NAME = "PREF_COMMENTS_DISPLAY_NAME";
    private static final String PREF_COMMENTS_DISPLAY_WEBSITE = "PREF_COMMENTS_DISPLAY_WEBSITE";
    private static final String PREF_SUPPORTER_EXPIRATION = "SUPPORTER_EXPIRATION";
    /**
     * Key of the forum auth cookie; isForumLoggedIn and resetForumLogin both use the string
     * "notSet" to mean "no cookie".
     */
    private static final String FORUM_AUTH_COOKIE = "FORUM_AUTH_COOKIE";
    private static final String ANON_TOKEN = "ANON_TOKEN";
    private static final String AVATAR_TYPE = "avatar_type";
    private static final String SYNCH_CODE = "synch_code";
    private static final String ANON = "Anonymous";
    /**
     * Action of the local broadcast that performSynchronize sends when a sync reply is handled;
     * the boolean extra HAS_UPDATES carries whether server data was applied.
     */
    private static final String SYNCH_COMPLETE_NOTIFICATION = "com.belmetix.mmm.user_synch_complete";

    /**
     * Stores the id locally first and then reports it to the server through
     * RemoteDbRequests.setUserCommunity.
     */
    static void setCommunity(final Context context, int community) {
        Logger.logInfo("3. setting community to --\"%d\"--", community);
        AppUtils.setPreferenceInt(PREF_COMMUNITY_ID, community);
        RemoteDbRequests.setUserCommunity(context, community);
    }
    /**
     * For a new community, addCommunity runs before Integer.parseInt; a non-numeric community.id
     * therefore throws after the community was added but before any preference is written.
     */
    static void setCommunityFromItem(Context context, @NonNull Community community, boolean isNew) {
        if (isNew) {
            AppUtils.addCommunity(context, community);
        }
        Logger.logInfo("1. setting community to --\"%s\"--", community.id);
        setCommunity(context, Integer.parseInt(community.id));
    }

    /**
     * Uses the geoname id from the IP lookup as the community id; the id is stored and sent before
     * the location is added as a community.
     */
    static void setCommunityFromIp(final Context context, IPInfo ipInfo) {
        Logger.logInfo("2. setting community to --\"%d\"--", ipInfo.location.geoname_id);
        setCommunity(context, ipInfo.location.geoname_id);
        AppUtils.addCommunityFromLocation(context, ipInfo);
    }

    static void setForumId(long forumId) {
        AppUtils.setPreferenceLong(PREF_FORUM_ID, forumId);
    }

    /**
     * The value is encrypted with the key name as the first argument; if encryption fails the
     * error is logged and the previously stored email stays unchanged.
     */
    static void setForumEmail(String forumEmail) {
        try {
            AppUtils.setPreferenceString(PREF_FORUM_EMAIL, PreferenceCrypto.encrypt(PREF_FORUM_EMAIL, forumEmail));
        } catch (Exception e) {
            Logger.logError("Could not encrypt email");
        }
    }

    /**
     * The old id must be read before PREF_FORUM_ID and ANON_TOKEN are cleared; after the reset,
     * getForumOrAnonId would return a newly generated anonymous token instead.
     */
    static void resetForumLogin(@NonNull final Context context ) {
        final String oldToken = getForumOrAnonId();
        // remember the current forum or anonymous id, to be sent to the server after the reset
        AppUtils.setPreferenceString(FORUM_AUTH_COOKIE, "notSet");
        AppUtils.setPreferenceLong(PREF_FORUM_ID, 0);
        AppUtils.setPreferenceString(PREF_FORUM_EMAIL, "");
        AppUtils.setPreferenceString(PREF_FORUM_USERNAME, "");
        AppUtils.setPreferenceString(ANON_TOKEN, "");
        AppUtils.setPreferenceString(AVATAR_TYPE, "1");
        resetCommentDisplay();
        // A sync runs on both success and error, so the reset local state is pushed whether or not
        // the server accepted the old token.
        RemoteDbRequests.sendAccessToken(context, oldToken, new RemoteCallback() {
            @Override
            public void onError(String error) {
                Logger.logDebug("login has been converted with error : %s", error);
                performSynchronize(context);
            }
            @Override
            public void onSuccess(String s) {
                Logger.logDebug("login has been converted successfully");
                performSynchronize(context);

            }
        });
    }

    static void setForumUsername(String forumUsername) {
        AppUtils.setPreferenceString(PREF_FORUM_USERNAME, forumUsername);
    }
    /**
     * Trims the name, then removes tabs, newlines and carriage returns anywhere in it, so "
     * Jo\nAnn " becomes "JoAnn". A blank result is stored as Anonymous, which makes
     * isAnonymousUser true.
     */
    static void setCommentsDisplayName(String commentsDisplayName) {
        commentsDisplayName = commentsDisplayName.trim().replaceAll("[\\t\\n\\r]","");
        if (commentsDisplayName.isEmpty()) {
            commentsDisplayName=ANON;
        }
        AppUtils.setPreferenceString(PREF_COMMENTS_DISPLAY_NAME, commentsDisplayName);
    }


    static void setCommentsDisplayWebsite(String commentsDisplayWebsite) {
        AppUtils.setPreferenceString(PREF_COMMENTS_DISPLAY_WEBSITE, commentsDisplayWebsite);
    }

    /**
     * A Firebase session that is anonymous counts as not logged in.
     */
    static boolean isFirebaseLoggedIn() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null && !user.isAnonymous();
    }

    static void resetCommentDisplay() {
        AppUtils.setPreferenceString(PREF_COMMENTS_DISPLAY_WEBSITE, "");
        AppUtils.setPreferenceString(PREF_COMMENTS_DISPLAY_NAME, ANON);
    }

    static void resetSync(@NonNull final Context context) {
        RemoteDbRequests.sendLaunchInfo(context);
    }

    /**
     * The inbox is fetched only when the forum login is complete and the display name is not
     * Anonymous. A null message box is ignored, and supporterUpdate is passed through unchanged to
     * handleForumMessages.
     */
    static void updateMessageUser(@NonNull final Context context, final Boolean supporterUpdate) {
        if (isForumLoggedIn()) {
            if (!isAnonymousUser()) {
                ForumApi.getInbox(context, new ForumApi.ForumTask.MessageBoxCallback() {
                    @Override
                    public void onMessageBox(SectionGroup messageBox) {
                        if (messageBox != null) {
                            AppUtils.handleForumMessages(context, messageBox, supporterUpdate);
                        }
                    }
                    @Override
                    public void onFailure() { Logger.logError("Auth failed when during message update");}
                });
            }
        }
    }

    /**
     *  If there's no user name, then the user is anonymous
     */
    static boolean isAnonymousUser() {
        // The comparison is exact and case-sensitive, so a stored name of "Anonymous" also counts
        // as anonymous.
        return getCommentsDisplayName().equals(ANON);
    }

    /**
     * The token is created lazily once and kept in preferences, in the form "ANON_" followed by a
     * random UUID; in this file only resetForumLogin clears it.
     */
    static String getOrCreateAnonToken() {
        String anonToken = AppUtils.getPreferenceString(ANON_TOKEN,"");
        if (anonToken.equals("")) {
            // assigning a unique token
            UUID uuid = UUID.randomUUID();
            anonToken = "ANON_" + uuid; //create a unique ID
            Logger.logDebug("anonymous token generated: %s", anonToken);
            AppUtils.setPreferenceString(ANON_TOKEN, anonToken);
        }
        return anonToken;
    }

    static boolean isSupporter() {
        // Returns true whenever a non-zero expiry value is stored.
        return AppUtils.getPreferenceLong(PREF_SUPPORTER_EXPIRATION, 0) != 0;
    }

    /**
     * An empty stored value returns "" without trying to decrypt. A decrypt failure also returns
     * "", so callers see the same result as when no email is stored.
     */
    static String getForumEmail() {
        String email = AppUtils.getPreferenceString(PREF_FORUM_EMAIL, "");
        if (email.isEmpty()) {
            return "";
        }
        String result = "";
        try {
            result = PreferenceCrypto.decrypt(PREF_FORUM_EMAIL, email);
        } catch (Exception e) {
            Logger.logError("Could not decrypt email: %s", e.toString());
        }
        return result;
    }

    /**
     * Groups the posts of a named list by feed id. For example, posts (feed 3, guid 10), (feed 3,
     * guid 11) and (feed 7, guid 5) give the entries 3→{10,11} and 7→{5}. The entry order follows
     * HashMap key iteration, not the post order.
     */
    private static IndexedArrayEntry[] loadArticleGroups(Context context, String listname) {
        RssPost[] listPosts = FeedSelector.loadPosts(context, listname, new int[0]);
        HashMap<Integer, ArrayList<Integer>> map = new HashMap<>();
        for (RssPost favItem : listPosts) {
            if (!map.containsKey(favItem.getFeedId())) {
                map.put(favItem.getFeedId(),new ArrayList<>());
            }
            map.get(favItem.getFeedId()).add(favItem.getGuid());
        }

        // pass map posts back into IndexedArrayEntries via the Set<Key> values
        IndexedArrayEntry[] result = new IndexedArrayEntry[map.size()];
        int i = 0;
        for(int feedId: map.keySet()){
            ArrayList<Integer> values = map.get(feedId);
            if (values == null) {
                continue;
            }
            result[i] = new IndexedArrayEntry(feedId,AppUtils.toIntArray(values));
            i++;
        }
        return result;
    }

    /**
     * The email is lowercased before hashing; the MD5 hex result becomes the gravatar field in
     * buildMmmUser, and "" means no email is stored.
     */
    static String getEmailHash() {
        String email = getForumEmail();
        if (email.isEmpty()) {
            return "";
        } else {
            return AppUtils.md5Hex(email.toLowerCase());
        }
    }

    /**
     * Forum id 42 gives "FORUM_42"; with no positive forum id, the anonymous token is returned,
     * and it is created and stored if missing.
     */
    static String getForumOrAnonId() {
        long forumId = AppUtils.getPreferenceLong(PREF_FORUM_ID, 0);
        if (forumId > 0) {
            return "FORUM_" + forumId;
        }
        return getOrCreateAnonToken();
    }

    static Integer getAvatarType() {
        // Parses the stored string; with nothing stored it yields 1.
        return Integer.parseInt(AppUtils.getPreferenceString(AVATAR_TYPE, "1"));
    }

    /**
     * "FORUM_42" gives 42 and an anonymous id gives 0. Calling getForumOrAnonId can create and
     * store an anonymous token as a side effect.
     */
    static int getForumIdNumber() {
        if (getForumOrAnonId().contains("FORUM_")) {
            return AppUtils.parseIntOrZero(getForumOrAnonId().replace("FORUM_", ""));
        } else {
            return 0;
        }
    }

    static String getFirebaseUid() {
        // Any current Firebase user, including an anonymous one, supplies its uid; with no user,
        // the local anonymous token is used.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            return user.getUid();
        } else {
            return getOrCreateAnonToken();
        }
    }

    /**
     * @param forceNew flag indicating to create a new code regardless of the stored one
     * @return synchcode
     */
    static String getSynchCodeOrRegen(boolean forceNew) {
        // A new code, "And-" plus a random UUID, is generated and stored when none is stored or
        // when forceNew is set; otherwise the stored code is returned unchanged.
        String androidId = "And-";
        String synchCode = AppUtils.getPreferenceString(SYNCH_CODE, "");
        if (synchCode.equals("") || forceNew) {
            UUID uuid = UUID.randomUUID();
            synchCode = androidId + uuid.toString();
            AppUtils.setPreferenceString(SYNCH_CODE, synchCode);
        }
        return synchCode;
    }

    static String getSynchCode() {
        return getSynchCodeOrRegen(false);
    }

    static String getMmmUrl() {
        // MD5 hex of the current identity concatenated with a string resource, so the value
        // changes whenever getForumOrAnonId changes.
        return AppUtils.md5Hex(AppConfig.getForumOrAnonId() + MMMApplication.getAppContext().getResources().getString(R.string.mmm_cC));
    }

    static String getForumUsername() {
        return AppUtils.getPreferenceString(PREF_FORUM_USERNAME, "");
    }

    static String getCommentsDisplayName() {
        String name = AppUtils.getPreferenceString(PREF_COMMENTS_DISPLAY_NAME, ANON);
        return name;
    }

    static String getCommentsDisplayWebsite() {
        return AppUtils.getPreferenceString(PREF_COMMENTS_DISPLAY_WEBSITE, "");
    }

    static boolean isForumLoggedIn() {
        // All three conditions must hold: a cookie other than "notSet", a non-zero forum id and a
        // non-empty stored email.
        return  !AppUtils.getPreferenceString(FORUM_AUTH_COOKIE, "notSet").equals("notSet") &&
                (AppUtils.getPreferenceLong(PREF_FORUM_ID, 0) != 0) &&
                !AppUtils.getPreferenceString(PREF_FORUM_EMAIL, "").equals("");
    }

    static int getCommunityId() {
        return AppUtils.getPreferenceInt(PREF_COMMUNITY_ID, 0);
    }

    /**
     * Getting the id and the synch code can generate and store new values. Read articles come from
     * the "recentlyread" list and favorites from the "favorites" list.
     */
    static MmmUser buildMmmUser(Context context) {
        MmmUser self = new MmmUser();
        self.id = getForumOrAnonId();
        self.synchCode = getSynchCode();
        self.website = getCommentsDisplayWebsite();
        self.name = getCommentsDisplayName();
        self.gravatar = getEmailHash();
        self.avatar = getAvatarType().toString();
        self.premium = isSupporter();
        self.communityId = getCommunityId();
        self.expiry = AppUtils.getPreferenceLong(PREF_SUPPORTER_EXPIRATION, 0);
        self.readArticles = loadArticleGroups(context,"recentlyread");
        self.favoriteArticles = loadArticleGroups(context,"favorites");
        self.properties = CalcPrefs.getProps(context);

        return self;
    }

    static void performSynchronize(@NonNull Context context) {
            Logger.logInfo("begin performSynchronize");
            // Only a weak reference is kept for the reply handler, so a pending request does not
            // keep a screen alive.
            final WeakReference<Context> contextRef = new WeakReference<>(context);
            MmmUser self = buildMmmUser(context);
            Logger.logInfo("performSynchronize - loaded self, now seeking remoteDB");
            RemoteDbRequests.sendUserSync(context, self, new RemoteCallback() {
                @Override
                public void onError(String s) {
                    Logger.logError("Returned error when synching properties: %s", s);
                }
                @Override
                public void onSuccess(String json) {
                    Context context = contextRef.get();
                    // A screen collected before the reply leaves the application context.
                    if (context == null) context = MMMApplication.getAppContext();
                    // This stays false unless the server data is written back; the broadcast below
                    // is sent for non-supporters and after a caught failure, but not after the
                    // null-synch-code return.
                    boolean hasUpdatesFromMmm = false;
                    if (isSupporter()) {
                        SQLiteAssetHelper dbOpenHelper = null;
                        SQLiteDatabase db = null;
                        try {
                            MmmUser mmmUser = new MmmUser(json);
                            String syncCode = AppUtils.getPreferenceString(SYNCH_CODE,"");
                            Logger.logInfo("mmmUser returned: %s", mmmUser.toJson());
                            // MmmUser(String) logs and swallows parse errors, so a malformed reply
                            // arrives here with a null synchCode. That case regenerates the local
                            // code and returns without broadcasting.
                            if (mmmUser.synchCode == null) {
                                Logger.logError("Invalid response from mmmUser: synchcode is null");
                                regenerateSynchCode();
                                return;
                            }
                            // Server data is applied only when the reply is for the current
                            // identity and its synch code is non-empty and differs from the code
                            // stored locally.
                            if (mmmUser.id.equals(AppConfig.getForumOrAnonId())) {
                                if (!mmmUser.synchCode.isEmpty() && !(mmmUser.synchCode.equals(syncCode))) {
                                    hasUpdatesFromMmm = true;
                                    Logger.logDebug("mmmUser : executing synch code");
                                    setCommentsDisplayName(mmmUser.name);
                                    setCommentsDisplayWebsite(mmmUser.website);
                                    // The community is written straight to preferences rather than
                                    // through setCommunity, so it is not sent back to the server.
                                    AppUtils.setPreferenceInt(AppConfig.PREF_COMMUNITY_ID, mmmUser.communityId);
                                    int x, y;
                                    // only change posts that are out of sync and reflect on Android
                                    int[] readFeeds = new int[mmmUser.readArticles.length];
                                    int[] favoriteFeeds = new int[mmmUser.favoriteArticles.length];
                                    dbOpenHelper = new ArticlesDbHelper(context);
                                    db = dbOpenHelper.getWritableDatabase();
                                    db.beginTransaction();
                                    // For each feed in the reply, the listed GUIDs are marked read
                                    // with the local time, and the feed's other read posts are
                                    // unmarked. Entry 3 with values {10,11} gives "[10, 11]" from
                                    // Arrays.toString; once the brackets are stripped, this
                                    // becomes IN (10, 11).
                                    for (x = 0; x < mmmUser.readArticles.length; x++) {
                                            int feedId = mmmUser.readArticles[x].index;
                                        String readString = Arrays.toString(mmmUser.readArticles[x].values).replaceAll("\\[|\\]", "");
                                        readFeeds[x] = feedId;
                                        db.execSQL(String.format(Locale.US, "UPDATE Posts SET IsRead = 1, LastRead = datetime('now', 'localtime') WHERE FeedID = %d AND  GUID IN (%s) AND IsRead=0", feedId, readString));
                                        db.execSQL(String.format(Locale.US, "UPDATE Posts SET IsRead = 0, LastRead = '' WHERE FeedID = %d AND NOT(GUID IN (%s)) AND IsRead=1", feedId, readString));
                                    }
                                    // Favorites follow the same per-feed rule as read flags, but
                                    // with no timestamp column.
                                    for (y = 0; y < mmmUser.favoriteArticles.length; y++) {
                                            int feedId = mmmUser.favoriteArticles[y].index;
                                        String favoriteString = Arrays.toString(mmmUser.favoriteArticles[y].values).replaceAll("\\[|\\]", "");
                                        favoriteFeeds[y] = feedId;
                                        db.execSQL(String.format(Locale.US, "UPDATE Posts SET IsFavorite = 1 WHERE FeedID = %d AND  GUID IN (%s) AND IsFavorite=0", feedId, favoriteString));
                                        db.execSQL(String.format(Locale.US, "UPDATE Posts SET IsFavorite = 0 WHERE FeedID = %d AND NOT(GUID IN (%s)) AND IsFavorite=1", feedId, favoriteString));
                                    }
                                    // Feeds absent from the reply then lose their flags. When the
                                    // reply has no entries at all, this step is skipped and the
                                    // existing local flags outside the listed feeds stay as they
                                    // are.
                                    if (readFeeds.length > 0) {
                                        String readString = Arrays.toString(readFeeds).replaceAll("\\[|\\]", "");
                                        db.execSQL(String.format(Locale.US, "UPDATE Posts SET IsRead = 0, LastRead = '' WHERE NOT(FeedID IN (%s)) AND IsRead=1", readString));
                                    }
                                    if (favoriteFeeds.length > 0) {
                                        String favoriteString = Arrays.toString(favoriteFeeds).replaceAll("\\[|\\]", "");
                                        db.execSQL(String.format(Locale.US, "UPDATE Posts SET IsFavorite = 0 WHERE NOT(FeedID IN (%s)) AND IsFavorite=1", favoriteString));
                                    }
                                    // Any exception before this point goes to the catch, which
                                    // ends the transaction unapplied, closes the database, logs
                                    // it and regenerates the synch code.
                                    db.setTransactionSuccessful();
                                    db.endTransaction();
                                    db.close();
                                    dbOpenHelper.close();
                                    // Properties are replaced only after the database work has
                                    // been committed and closed.
                                    CalcPrefs.replaceProps(context, mmmUser.properties);
                                    Logger.logInfo("Synch client side complete");
                                }
                            }
                        } catch (Exception e) {
                            Logger.logError("MMMUser Synch failed: %s", e.toString());
                            if (db != null && db.isOpen()) {
                                if (db.inTransaction()) db.endTransaction();
                                db.close();
                                dbOpenHelper.close();
                            }
                            // A failed apply also forces a new synch code, the same as the
                            // invalid-reply case.
                            AppConfig.regenerateSynchCode();
                        }
                    }
                    // LocalBroadcastManager delivers the intent only to receivers registered in
                    // this process.
                    final Intent msg = new Intent(SYNCH_COMPLETE_NOTIFICATION);
                    msg.putExtra("HAS_UPDATES",hasUpdatesFromMmm);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(msg);
                }
            });
    }

    static void regenerateSynchCode() {
        // Logs the new code at warning level; the code is used by the invalid-reply and failure
        // paths of performSynchronize.
        String synchCode = AppConfig.getSynchCodeOrRegen(true);
        Logger.logWarning("Generated new synch code: %s",synchCode);
    }

    static void setAvatarType(Integer avatarType) {
        // Stored as a string so that getAvatarType can parse it back with Integer.parseInt.
        AppUtils.setPreferenceString(AVATAR_TYPE,avatarType.toString());
    }
}
