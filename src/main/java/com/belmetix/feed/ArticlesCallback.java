package com.belmetix.feed;

/**
 * Returns a loaded MmmUser array through onLoaded, or an error string through onError.
 */
public interface ArticlesCallback {
    /**
     * This method fires when the call back executes.
     */
    void onLoaded(MmmUser[] articles);
    void onError(String error);
}
