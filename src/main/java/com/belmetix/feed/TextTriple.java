package com.belmetix.feed;

/**
 * Plain holder of three strings, all null until assigned.
 */
class TextTriple {
    String label;
    String url;
    String tag;
}
