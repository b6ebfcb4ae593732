/*
 * Callback with two outcomes: onResult carries a string, and onCancel carries no value.
 */
package com.belmetix.feed;

public interface ResultCallback {
    void onResult(String result);
    void onCancel();
}
