package com.belmetix.feed;

/** The helpers' second name: the code calls AppUtils under both. */
class Utils extends AppUtils {
}
