package com.belmetix.feed;

/**
 * A forum user as get_user_info and login give it. The Integer fields start null, so unboxing them
 * unchecked throws.
 */
class ArticleEntry {
    Integer userId;
    String displayName;
    String loginName;
    String email;
    String imageUrl;
    String position;
    Integer postCount;
}
