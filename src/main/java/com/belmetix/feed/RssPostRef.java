package com.belmetix.feed;

import java.io.Serializable;

/**
 * Serializable holder that pairs a post with the scroll position it was left at.
 */
class RssPostRef implements Serializable {
    RssPost post;
    int scrollX, scrollY;

    RssPostRef(RssPost post, int scrollX, int scrollY) {
        this.post = post;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }
}
