package com.belmetix.feed;

/**
 * The fields are boxed, so both counts are null until assigned.
 */
class IntegerPair {
    Integer inboxUnreadCount;
    Integer subscribedTopicUnreadCount;
}
