/*
 * Holds one stored article's values for comparison with the server's list. Every field except
 * matched is fixed at construction, and an article the list never names keeps matched false.
 */
package com.belmetix.feed;

/**
 * A stored article's state as the changed-article check compares it with the server's list:
 * last modification (epoch seconds), comment count and image flags. matched is set once the
 * server's list names the article.
 */
class PostSnapshot {
    final int feedId;
    final int guid;
    final int lastModified;
    final int commentsCount;
    final int imgOptimized;
    boolean matched = false;

    PostSnapshot(int feedId, int guid, int lastModified, int commentsCount, int imgOptimized) {
        this.feedId = feedId;
        this.guid = guid;
        this.lastModified = lastModified;
        this.commentsCount = commentsCount;
        this.imgOptimized = imgOptimized;
    }
}
