package com.belmetix.feed;

import java.util.List;

/**
 * Data holder; the boxed replyCount and viewCount stay null unless set.
 */
class ForumEntry {
    String forumId;
    String title;
    String topicId;
    String lastReplyTime;
    String shortContent;
    List<ArticleInfo> posts;
    Integer replyCount;
    UserInfo author;
    Integer viewCount;
}
