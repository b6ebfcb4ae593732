package com.belmetix.feed;

import android.database.Cursor;

import org.json.JSONObject;

/**
 * One feed, built either from JSON or from a database row. Fields keep their initializer
 * defaults when the source lacks them.
 */
class Feed {
    Feed(JSONObject obj) {
        // A null object leaves every field at its default and skips parseExtras.
        if (obj != null) {
            id = AppUtils.getJsonInt(obj, "id");
            status = AppUtils.getJsonInt(obj, "status");
            topicId = AppUtils.getJsonString(obj, "topic_id");
            lastUpdate = AppUtils.getJsonString(obj, "last_update");
            title = AppUtils.getJsonString(obj, "title");
            contentUrl = AppUtils.getJsonString(obj, "content_url");
            iconUrl = AppUtils.getJsonString(obj, "icon_url");
            description = AppUtils.getJsonString(obj, "description");
            extra = AppUtils.getJsonString(obj, "extra");
            parseExtras();
        }
    }

    // extra holds '~'-separated fields; only fully populated values are applied
    private void parseExtras() {
        // A limit of -1 keeps trailing empty fields, so twelve '~' with nothing between them still
        // yield 13 fields.
        String[] splitExtra = extra.split("~", -1);
        // Fewer than 13 fields leaves every extra at its default.
        if (splitExtra.length > 12) {
            sourceName = splitExtra[0];
            sourceUrl = splitExtra[1];
            articleCount = AppUtils.parseIntOrDefault(splitExtra[2], 0);
            yearlyPostCount = AppUtils.parseIntOrDefault(splitExtra[3], 0);
            readCount = AppUtils.parseIntOrDefault(splitExtra[4], 0);
            favoriteCount = AppUtils.parseIntOrDefault(splitExtra[5], 0);
            // Splitting an empty field gives one empty string, not an empty array.
            categories = splitExtra[6].split("\\|");
            topicsA = splitExtra[7].split("\\|");
            topicsB = splitExtra[8].split("\\|");
            // Relies on visible and subscribed already being set; the JSON constructor leaves both
            // false. With both true and field 9 "x|y", tags is {"Subscribed", "Notify", "x",
            // "y"}.
            String additionalTopicsData =
                    (visible ? "Subscribed|" : "") +
                    (subscribed ? "Notify|" : "") + splitExtra[9];
            tags = additionalTopicsData.split("\\|");
            link = AppUtils.base64Decode(splitExtra[10]); // can be blank
            if (link.isEmpty()) link = contentUrl;
            sortOrder = AppUtils.parseIntOrDefault(splitExtra[11], 0);
            // The default here is 1, matching the field initializer, not 0 like the counts.
            displayMode = AppUtils.parseIntOrDefault(splitExtra[12], 1);
            // A custom or sticky feed carries that tag; the reader offers it no subscribe action.
            isCustom = java.util.Arrays.asList(tags).contains("Custom");
            isSticky = java.util.Arrays.asList(tags).contains("Sticky");
        }
    }

    Feed(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("ID"));
        status = cursor.getInt(cursor.getColumnIndex("Status"));
        // Subscribed and visibility must be read before parseExtras, which folds them into
        // tags.
        subscribed = (1 == cursor.getInt(cursor.getColumnIndex("Subscribed")));
        visible = (1 == cursor.getInt(cursor.getColumnIndex("Visibility")));
        topicId = cursor.getString(cursor.getColumnIndex("TopicID"));
        lastUpdate = cursor.getString(cursor.getColumnIndex("LastUpdate"));
        title = cursor.getString(cursor.getColumnIndex("Title"));
        contentUrl = cursor.getString(cursor.getColumnIndex("ContentURL"));
        iconUrl = cursor.getString(cursor.getColumnIndex("IconURL"));
        description = cursor.getString(cursor.getColumnIndex("Description"));
        extra = cursor.getString(cursor.getColumnIndex("Extras"));
        parseExtras();
    }

    int id = 0;
    int status = 0;
    boolean subscribed = false;
    boolean visible = false;
    String topicId = "";
    String lastUpdate = "";
    String sourceName = "";
    String sourceUrl = "";
    String title = "";
    String contentUrl = "";
    String iconUrl = "";
    String description = "";
    String[] categories = new String[0];
    int articleCount = 0;
    int yearlyPostCount = 0;
    int readCount = 0;
    int favoriteCount = 0;
    String[] topicsA = new String[0];
    String[] topicsB = new String[0];
    String[] tags = new String[0];
    String extra = "";
    String link = "";
    int displayMode = 1;
    int sortOrder = 0;
    boolean isCustom = false;
    boolean isSticky = false;
}
