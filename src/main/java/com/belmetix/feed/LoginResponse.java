package com.belmetix.feed;

/**
 * Holder for a login reply; the boxed loggedIn field may be null.
 */
class LoginResponse {
    Boolean loggedIn;
    String token;
    ArticleEntry profile;
}
