/*
 * Receives either an IPInfo result on success or an error message.
 */
package com.belmetix.feed;

public interface IpCallback {

    public void onSuccess(IPInfo result);

    public void onError(String error);
}
