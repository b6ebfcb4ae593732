package com.belmetix.feed;

/*
 * Post from the WP REST API, holding its rendered content in the "content" property.
 */
class RSSPostWPRest {
    /**
     * Only the content object is mapped. Its rendered field holds the post HTML.
     */
    RSSPostWPRestRenderedContent content;
}
