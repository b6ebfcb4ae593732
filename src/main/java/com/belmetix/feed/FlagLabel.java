package com.belmetix.feed;

/**
 * enabled is a Boolean, so it may be null as well as true or false.
 */
class FlagLabel {
    Boolean enabled;
    String title;
}
