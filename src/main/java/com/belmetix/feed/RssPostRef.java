package com.belmetix.feed;

import java.io.Serializable;

/**
 * Serializable holder that pairs a post with separately stored feedId and guid.
 */
class RssPostRef implements Serializable {
    NotificationInfo post;
    int feedId, guid;

    RssPostRef(NotificationInfo post, int feedId, int guid) {
        this.post = post;
        this.feedId = feedId;
        this.guid = guid;
    }
}
