/*
 * Holds the rendered string nested under a post's content property.
 */
package com.belmetix.feed;

class RSSPostWPRestRenderedContent {
    String rendered;
}
