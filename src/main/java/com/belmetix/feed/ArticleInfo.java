package com.belmetix.feed;

/**
 * This is a plain data holder. The boxed Integer fields stay null until they are set.
 */
class ArticleInfo {

    String title;
    String link;
    String date;
    String author;
    UserInfo prev;
    UserInfo next;
    Integer rank;
    Integer count;
}
