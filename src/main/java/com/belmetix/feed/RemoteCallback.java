package com.belmetix.feed;

/**
 * Returns a string result through onSuccess, or a string through onError.
 */
public interface RemoteCallback {
        /**
         * This method fires when the call back executes.
         */
        void onSuccess(String value);
        void onError(String value);
}
