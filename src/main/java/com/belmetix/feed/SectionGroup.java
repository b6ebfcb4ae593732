package com.belmetix.feed;

import java.util.List;

/**
 * messageCount and unreadCount are boxed and stay null until assigned.
 */
class SectionGroup {
    List<Message2> messages;
    Integer messageCount;
    Integer unreadCount;
}
