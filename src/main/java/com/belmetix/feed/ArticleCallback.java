package com.belmetix.feed;

/**
 * Returns loaded post keys through onLoaded, or an error string through onError.
 */
public interface ArticleCallback {
    /**
     * This method fires when the call back executes.
     */
    void onLoaded(PostKey[] postKeys);
    void onError(String value);
}
