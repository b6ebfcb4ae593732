/*
 * Plain holder of three strings: a forum id, a name and a parent id.
 */
package com.belmetix.feed;

class TextTriple {
    String forumId;
    String name;
    String parentId;
}
