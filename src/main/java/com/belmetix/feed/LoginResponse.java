package com.belmetix.feed;

/**
 * Holder for a login reply; the boxed authenticated field may be null.
 */
class LoginResponse {
    Boolean authenticated;
    String status;
    ArticleEntry user;
}
