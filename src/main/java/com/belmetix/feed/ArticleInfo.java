/*
 * Holds one article's text, timestamps, author, editor and numeric ids.
 */
package com.belmetix.feed;

class ArticleInfo {

    String title;
    String content;
    String postTime;
    String editTime;
    UserInfo author;
    UserInfo editor;
    Integer postId;
    Integer topicId;
}
