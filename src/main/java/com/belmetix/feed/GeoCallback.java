/*
 * Receives either a GeoResponse on success or an error message.
 */
package com.belmetix.feed;

public interface GeoCallback {

    public void onSuccess(GeoResponse response);

    public void onError(String error);
}
