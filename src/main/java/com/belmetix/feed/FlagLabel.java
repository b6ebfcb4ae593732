package com.belmetix.feed;

/**
 * success is a Boolean, so it may be null as well as true or false.
 */
class FlagLabel {
    Boolean success;
    String resultText;
}
