package com.belmetix.feed;

import java.util.List;

/**
 * Data holder; the boxed count and rank stay null unless set.
 */
class ForumEntry {
    String name;
    String slug;
    String description;
    String imageUrl;
    String url;
    List<ArticleInfo> items;
    Integer count;
    UserInfo owner;
    Integer rank;
}
