/*
 * Cursor-style contract: step with next, read strings, the id and timestamp, then close.
 */
package com.belmetix.feed;

public interface RowCursor {
    boolean isAfterLast();
    boolean isEmpty();
    boolean next();
    void close();
    String getString(int option);
    boolean isValid();
    long getId();
    long getTimestamp();
    boolean isNull();
    void rewind();
    void reset();
}
