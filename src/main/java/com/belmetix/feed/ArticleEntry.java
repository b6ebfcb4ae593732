package com.belmetix.feed;

/**
 * The Integer fields start null, so unboxing them unchecked throws.
 */
class ArticleEntry {
    Integer sequence;
    String link;
    String title;
    String summary;
    String imageUrl;
    String tag;
    Integer priority;
}
