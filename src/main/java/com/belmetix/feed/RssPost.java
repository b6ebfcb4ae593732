/*
 * Models one article as the app holds it, filled either from a server JSON object or from a
 * database cursor row, and read back through getters. The JSON path base64-decodes title and
 * description and sets lastRead and lastCcModified to empty. The cursor path reads only when the
 * column count matches, and takes content only outside the latest page. setImageFlags and
 * getImageFlags pack two image booleans into one int, and getAvatarUrl uses the optimized flag to
 * choose between a built URL and imageUrl.
 */
package com.belmetix.feed;

import android.database.Cursor;
import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONObject;

import logging.Logger;

/**
 * Implements Serializable, so every field is written out with the post, including the enclosures
 * array of Comment. BaseColumns adds the _ID and _COUNT constants.
 */
class RssPost implements Serializable, BaseColumns {
    private String title = "";
    private String link = "";
    private String description = "";
    private String content = "";
    private String imageUrl = "";
    private String author = "";
    private String authorUrl = "";
    /**
     * updated and pubDate start null, unlike the empty-string text fields above. setUpdated later
     * turns null into "", but setPubDate does not.
     */
    private String updated;
    private String pubDate;
    private Comment[] enclosures;
    /**
     * getCommentsCount returns this boxed value, so a null passed to setCommentsCount reaches
     * callers as null.
     */
    private Integer commentsCount = 0;
    private String commentsUrl = "";
    private String lastRead;
    private String lastCcModified; //last comment count modified

    private Integer feedId = 0, guid = 0;

    /**
     * isNew defaults to true. The cursor constructor overwrites it with isLatestPage, and reset
     * sets it back to true.
     */
    private Boolean isFavorite = false, isOffline = false, isRead = false, isNew = true, hasUpdate = false;
    private Boolean imageOptimized = false, imageStyled = false;

    /**
     * Keeps every default, so updated, pubDate, lastRead, lastCcModified and enclosures stay null.
     */
    RssPost() {

    }

    /**
     * A null object leaves all defaults, and lastRead and lastCcModified then stay null. title and
     * description are base64 decoded. A non-numeric article_id makes Integer.parseInt throw.
     */
    RssPost(JSONObject obj) {
        if (obj != null) {
            // optInt falls back to 0 when feed_id is missing or not a number. article_id, on the
            // next line, has no such fallback.
            this.setFeedId(obj.optInt("feed_id", 0));
            this.setGuid(Integer.parseInt(obj.optString("article_id", "0")));
            this.setAuthor(obj.optString("author", ""));
            this.setAuthorUrl(obj.optString("author_url", ""));
            this.setPubDate(obj.optString("pub_date", ""));
            this.setUpdated(obj.optString("updated", ""));
            // Only title and description arrive base64 encoded; the other strings are stored as
            // given.
            this.setTitle(AppUtils.base64Decode(obj.optString("title", "")));
            this.setLink(obj.optString("url", ""));
            this.setDescription(AppUtils.base64Decode(obj.optString("description", "")));
            // img_opt carries both image bits in one int; setImageFlags splits them.
            this.setImageFlags(obj.optInt("img_opt", 0));
            this.setImageUrl(obj.optString("img_url", ""));
            this.setCommentsUrl(obj.optString("comment_url", ""));
            this.setCommentsCount(obj.optInt("comment_count", 0));

            // Both are set to "" directly rather than read from the JSON.
            this.lastRead = "";
            this.lastCcModified = "";
        }
    }

    /**
     * Reads a row only when the column count is exactly POST_COLUMN_COUNT, or one less for the
     * latest page. Otherwise every field keeps its default. isLatestPage also sets isNew.
     */
    RssPost(Cursor c, boolean isLatestPage) {
        // Set first, so isNew follows the page even when the column count check below fails.
        this.setNew(isLatestPage);
        // without content the cursor has one column less
        if (c.getColumnCount() == AppUtils.POST_COLUMN_COUNT - (isLatestPage ? 1 : 0)) {
            // The count check only guards how many columns there are, not which ones, so each name
            // read here must exist in the query.
            this.setFeedId(c.getInt(c.getColumnIndex("FeedID")));
            this.setGuid(c.getInt(c.getColumnIndex("GUID")));
            this.setCommentsCount(c.getInt(c.getColumnIndex("CommentsCount")));
            // Flags are stored as ints, and only 1 counts as true.
            this.setFavorite(c.getInt(c.getColumnIndex("IsFavorite")) == 1);
            this.setOffline(c.getInt(c.getColumnIndex("IsOffline")) == 1);
            this.setRead(c.getInt(c.getColumnIndex("IsRead")) == 1);
            this.setPubDate(c.getString(c.getColumnIndex("PubDate")));
            this.setTitle(c.getString(c.getColumnIndex("Title")));
            this.setDescription(c.getString(c.getColumnIndex("Description")));
            this.setLink(c.getString(c.getColumnIndex("Link")));
            this.setImageUrl(c.getString(c.getColumnIndex("ImageURL")));
            // String columns may come back null. setLastRead, setLastCcModified and setUpdated
            // store that null as "", while the other setters keep it.
            this.setLastRead(c.getString(c.getColumnIndex("LastRead")));
            this.setCommentsUrl(c.getString(c.getColumnIndex("CommentsURL")));
            this.setLastCcModified(c.getString(c.getColumnIndex("LastCCModified")));
            // The LastModified column fills the updated field.
            this.setUpdated(c.getString(c.getColumnIndex("LastModified")));
            this.setHasUpdate(c.getInt(c.getColumnIndex("HasUpdate")) == 1);
            this.setAuthor(c.getString(c.getColumnIndex("Author")));
            this.setAuthorUrl(c.getString(c.getColumnIndex("AuthorURL")));
            // ImgOptimized holds both image bits, the same as img_opt in the JSON.
            this.setImageFlags(c.getInt(c.getColumnIndex("ImgOptimized")));
            // Content is read only outside the latest page, which is where the cursor has the
            // extra column.
            if (!isLatestPage) this.setContent(c.getString(c.getColumnIndex("Content")));
        } else {
            Logger.e("RSSPost Load: Incorrect column count encountered. Found %d columns", c.getColumnCount());
        }
    }

    // bit 1: optimized image, bit 2: styled image
    void setImageFlags(int iFlags) {
        // For example, 3 sets both flags, 2 sets only imageStyled, and 0 clears both.
        this.imageOptimized = (iFlags & 1) == 1;
        this.imageStyled = (iFlags & 2) == 2;
    }

    String getAvatarUrl() {
        // The optimized URL is used only when imageUrl is non-empty. Feed 4 with guid 120 gives
        // icon-4-120.webp.
        if (this.imageOptimized && !this.imageUrl.isEmpty())
            return String.format(Locale.US,
                    "https://forum.example/app/avatars/icon-%d-%d.webp", feedId, guid);
        // Without the optimized flag, or with an empty imageUrl, imageUrl is returned unchanged.
        return this.imageUrl;
    }


    /**
     * Clears enclosures, content and description and marks the post as new. All other fields are
     * kept.
     */
    void reset() {
        this.enclosures = null;
        this.content = "";
        this.description = "";
        this.setNew(true);
    }


    void setContent(String content) {
        this.content = content;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setFeedId(Integer feedId) {
        this.feedId = feedId;
    }

    void setGuid(Integer guid) {
        this.guid = guid;
    }

    void setHasUpdate(Boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    void setNew(Boolean aNew) {
        isNew = aNew;
    }

    /**
     * These three setters store null as "", while the other setters keep null as given.
     */
    void setLastCcModified(String lastCcModified) {
        this.lastCcModified = (lastCcModified == null) ? "" : lastCcModified;
    }

    void setUpdated(String updated) {
        this.updated = (updated == null) ? "" : updated;
    }

    void setLastRead(String lastRead) {
        this.lastRead = (lastRead == null) ? "" : lastRead;
    }

    void setLink(String link) {
        this.link = link;
    }

    void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setFavorite(Boolean favorite) {
        isFavorite = favorite;
    }

    void setRead(Boolean read) {
        isRead = read;
    }

    void setOffline(Boolean offline) {
        isOffline = offline;
    }

    Integer getCommentsCount() {
        return commentsCount;
    }

    String getCommentsUrl() {
        return commentsUrl;
    }

    /**
     * content can be null after a cursor load. This is the only getter that maps null to "".
     */
    String getContent() {
        return this.content == null ? "" : this.content;
    }

    String getDescription() {
        return description;
    }

    /**
     * Unboxes feedId, so a feedId set to null throws here.
     */
    int getFeedId() {
        return feedId;
    }

    String getPageUrl(String baseUrl) {
        // For guid 120, this appends "?p=120&feed=rss2&withoutcomments=1" to baseUrl.
        return String.format(Locale.US, "%s?p=%d&feed=rss2&withoutcomments=1", baseUrl, this.getGuid());
    }

    Integer getGuid() {
        return guid;
    }

    boolean hasImageStyle() {
        return imageStyled;
    }

    Boolean hasUpdate() {
        return hasUpdate;
    }

    /**
     * This is the inverse of setImageFlags: both flags true gives 3.
     */
    int getImageFlags() {
        return (imageOptimized ? 1 : 0) + (imageStyled ? 2 : 0);
    }

    String getImageUrl() {
        return imageUrl;
    }

    String getUpdated() {
        return updated;
    }

    String getLastRead() {
        return lastRead;
    }

    String getLink() {
        return link;
    }

    /**
     * Builds a new PostKey on every call, so two calls give equal keys but not the same object.
     */
    PostKey getIdentifier() {
        return new PostKey(feedId, guid);
    }

    String getPubDate() {
        return pubDate;
    }

    String getTitle() {
        return title;
    }

    Boolean isFavorite() {
        return isFavorite;
    }

    Boolean isRead() {
        return isRead;
    }

    @Override
    public String toString() {
        // Returns title as it is, including null.
        return title;
    }

    Boolean isOffline() {
        return isOffline;
    }

    void setAuthor(String author) {
        this.author = author;
    }

    void setAuthorUrl(String authorUrl) {
        this.authorUrl = authorUrl;
    }

    void setCommentsCount(Integer commentsCount) {
        this.commentsCount = commentsCount;
    }

    void setCommentsUrl(String commentsUrl) {
        this.commentsUrl = commentsUrl;
    }
}
