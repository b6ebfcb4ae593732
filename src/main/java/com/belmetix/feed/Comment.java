/*
 * Holds one comment filled from an eight-element JSON array; CommentsAdapter orders these by group
 * key and timestamp.
 */
package com.belmetix.feed;

import android.provider.BaseColumns;

import java.io.Serializable;

import org.json.JSONArray;

class Comment implements Serializable, BaseColumns {
    private int id;
    private String author;
    private String title;
    private String body;
    private int parentId;
    private String timestamp;
    private String avatarUrl;
    private String groupKey = "";

    Comment() { }

    /**
     * Only an array of exactly 8 values is read; anything else, including null, leaves id and
     * parentId 0, groupKey empty and the other fields null. Indexes 0 and 5 must hold integer
     * strings, or parseInt throws NumberFormatException; index 4 is base64-decoded into body.
     */
    Comment(JSONArray values) {
        if(values != null && values.length() == 8) {
            id = Integer.parseInt(values.optString(0, "-1"));
            author = values.optString(1);
            title = values.optString(2);
            timestamp = values.optString(3, "1970-01-01 00:00:00");
            body = AppUtils.base64Decode(values.optString(4));
            parentId = Integer.parseInt(values.optString(5, "-1"));
            avatarUrl = values.optString(6);
            groupKey = values.optString(7);
        }
    }

    /**
     * Returns the value stored from array index 6.
     */
    String getEmailHash() {
        return this.avatarUrl;
    }

    String getAuthor() {
        return this.author;
    }

    String getWebsite() {
        return this.title;
    }

    int getId() {
        return this.id;
    }

    String getBody() {
        return this.body;
    }

    String getGroupKey() { return this.groupKey; }

    String getTimestamp() { return this.timestamp; }
}
