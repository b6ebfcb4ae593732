package com.belmetix.feed;

/**
 * The fields are boxed, so start and end are null until assigned.
 */
class IntegerPair {
    Integer start;
    Integer end;
}
