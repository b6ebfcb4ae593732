/*
 * Holds a member's id, display name and avatar link. The two-argument constructor sets imageLink
 * to "" rather than null.
 */
package com.belmetix.feed;

/**
 * A forum member as the forum names it in a message or post: id, display name and avatar link.
 */
class UserInfo {
    Integer id;
    String name;
    String imageLink;

    UserInfo(Integer id, String name) {
        this(id, name, "");
    }

    UserInfo(Integer id, String name, String imageLink) {
        this.id = id;
        this.name = name;
        this.imageLink = imageLink;
    }
}
