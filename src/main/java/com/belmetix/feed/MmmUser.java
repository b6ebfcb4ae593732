/*
 * Holds a user record exchanged with the remote sync service. An instance is filled either
 * directly by the caller or from JSON parsed with org.json in applyJson. toJson writes it out with
 * Gson, leaving out the private counters and writing each IndexedArrayEntry array as [index,
 * [values]] pairs. Replies can give read and favorites either as article lists or as plain
 * numbers; usesArticleLists records which form arrived, and countRead and countFavorites answer
 * from it. compareTo defines an ordering for listing users.
 */
package com.belmetix.feed;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.Logger;

class MmmUser implements Comparable<MmmUser> {
    @SerializedName("id")            String id;
    @SerializedName("synchcode")     String synchCode;
    @SerializedName("avatar")        String avatar;
    @SerializedName("name")          String name;
    @SerializedName("gravatar")      String gravatar;
    @SerializedName("read")          IndexedArrayEntry[] readArticles;
    @SerializedName("favorites")     IndexedArrayEntry[] favoriteArticles;
    @SerializedName("communityid")   int communityId;
    @SerializedName("properties")    Prop[] properties;
    @SerializedName("website")       String website;
    @SerializedName("premium")       Boolean premium;
    @SerializedName("expiry")        Long expiry;
    @SerializedName("lastlogin")     String lastLogin;
    @SerializedName("created")       String created;

    /**
     * These counters are used only when a reply gives numbers instead of lists; being private,
     * they are left out by toJson.
     */
    private int readCount = 0;
    private int favoriteCount = 0;
    private boolean usesArticleLists = true;

    MmmUser() { // default constructor
    }

    /**
     * A missing key gives an empty array. Each element is itself a JSON array passed to
     * IndexedArrayEntry. If parsing fails partway, the array keeps its full length and the slots
     * after the failure stay null.
     */
    private IndexedArrayEntry[] loadArticles(String artType, JSONObject in) {
        IndexedArrayEntry[] buffer = new IndexedArrayEntry[0];
        if (!in.has(artType)) {
            return new IndexedArrayEntry[0];
        } else {
            try {
                JSONArray readArray = in.getJSONArray(artType);
                buffer = new IndexedArrayEntry[readArray.length()];
                for (int i = 0; i < readArray.length(); i++) {
                    buffer[i] = new IndexedArrayEntry(readArray.getJSONArray(i));
                }
            } catch (Exception e) {
                Logger.logException(e, "MMMUser.loadReadArticles");
            }
        }
        return buffer;
    }

    /**
     * A null object leaves every field at its default. premium is true only for the string "1". A
     * non-numeric communityid throws NumberFormatException out of this method.
     */
    private void applyJson(JSONObject in ) {
        if (in != null) {
            id = AppUtils.getJsonString(in,"id");
            name = AppUtils.getJsonString(in,"name");
            website = AppUtils.getJsonString(in,"website");
            gravatar = AppUtils.getJsonString(in,"gravatar");
            avatar = AppUtils.getJsonString(in,"avatar");
            premium = AppUtils.getJsonString(in,"premium").equals("1");
            String sCommunityId = AppUtils.getJsonString(in,"communityid");
            if (!sCommunityId.isEmpty()) {
                communityId = Integer.parseInt(sCommunityId);
            } else {
                communityId = 0;
            }
            synchCode = AppUtils.getJsonString(in,"synchcode");
            // The list-or-count form is decided by "read" alone: a number or a missing key
            // switches both counters to optInt, which yields 0 for a missing key.
            if (in.optJSONArray("read") == null) {
                usesArticleLists = false; // use counts
                readCount = in.optInt("read");
                favoriteCount = in.optInt("favorites");

            } else {
                readArticles = loadArticles("read", in);
                favoriteArticles = loadArticles("favorites", in);
            }
            created = in.optString("created");
            lastLogin = in.optString("lastlogin");

            // Without a "properties" key, properties stays null.
            if (in.has("properties")) {
                try {
                    JSONArray propsJSON = in.getJSONArray("properties");
                    properties = new Prop[propsJSON.length()];
                    for (int i = 0; i < propsJSON.length(); i++) {
                        properties[i] = new Prop(propsJSON.getJSONObject(i));
                    }
                } catch (Exception e) {
                    Logger.logException(e, "MMMUser.loadProps");
                }
            }
        }
    }

    int countFavorites() {
        // Sums the value lengths over all entries, so {3:[10,11]} and {7:[5]} give 3. If the lists
        // are absent, the stored count is returned.
        if (usesArticleLists && favoriteArticles != null) {
            int count = 0;
            for (int x=0;x<favoriteArticles.length;x++) {
                count += favoriteArticles[x].values.length;
            }
            return count;
        } else {
            return favoriteCount;
        }
    }

    int countRead() {
        if (usesArticleLists && readArticles != null) {
            int count = 0;
            for (int x=0;x<readArticles.length;x++) {
                count += readArticles[x].values.length;
            }
            return count;
        } else {
            return readCount;
        }
    }

    @Override
    public int compareTo(@NonNull MmmUser b) {
        boolean anonA = this.name.equals("Anonymous");
        boolean anonB = b.name.equals("Anonymous");
        // two anon users sorted by last login, most recent first
        if ((anonA && anonB)) {
            return b.lastLogin.compareTo(this.lastLogin);
        }
        if (anonA || anonB) {
            return (anonA) ? +1 : -1;
        }
        if (!(this.premium == b.premium)) {
            return (this.premium) ? -1 : 1;
        }
        return this.name.toLowerCase().compareTo(b.name.toLowerCase());
    }

    @NonNull
    String toJson() {

        // Writes entry 3 with values [10,11] as [3,[10,11]], so a whole array looks like
        // [[3,[10,11]],[7,[5]]].
        JsonSerializer<IndexedArrayEntry[]> arraySerializer = new JsonSerializer<IndexedArrayEntry[]>() // JsonSerializer<IndexedArrayEntry[]>
        {
            @Override
            public JsonElement serialize(IndexedArrayEntry[] src, Type typeOfSrc, JsonSerializationContext context)
            {
                JsonArray jsonTopArray = new JsonArray(src.length);
                for(int i=0;i<src.length;i++)
                {
                    JsonArray jsonSubArray = new JsonArray(2);
                    jsonSubArray.add(src[i].index);
                    int[] values = src[i].values;
                    JsonArray jsonValueArray = new JsonArray(values.length);
                    for (int v = 0; v < values.length; v += 1) {
                        jsonValueArray.add(values[v]);
                    }
                    jsonSubArray.add(jsonValueArray);
                    jsonTopArray.add(jsonSubArray);
                }
                return jsonTopArray;
            }
        };
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.PRIVATE)
                .registerTypeAdapter(IndexedArrayEntry[].class, arraySerializer).create();
        return gson.toJson(this);
    }
    /**
     * A parse failure is logged and leaves synchCode null, which performSynchronize treats as an
     * invalid reply.
     */
    MmmUser(@NonNull String jsonStr) { // builds user object from json string
        try {
            applyJson(new JSONObject(jsonStr));
        } catch (Exception e) {
            Logger.logError("MMMUser.loadString");
        }
    }
    MmmUser(JSONObject jsonObj ) {
        // Unlike the string constructor, this one lets exceptions from applyJson, such as a
        // non-numeric communityid, reach the caller.
        applyJson( jsonObj);
    }
}
