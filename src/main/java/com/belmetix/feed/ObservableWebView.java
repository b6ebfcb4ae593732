/*
 * Extends WebView to report scroll and over-scroll positions to optional listeners and to expose
 * the protected scroll-range calculations. Each override runs the normal WebView behaviour first
 * and then forwards the new position only if a callback is set. Only the constructor taking an
 * AttributeSet exists, so the view is built by layout inflation.
 */
package com.belmetix.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ObservableWebView extends WebView {

    interface OnScrollChangedCallback {
        void onScrolled(int l, int t);
    }

    interface OnOverScrolledChangedCallback {
        void onOverScrolled(int x, int y);
    }

    private OnOverScrolledChangedCallback overScrollCallback;
    private OnScrollChangedCallback scrollCallback;

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // A null callback, the initial state, means the event is just not forwarded.
        if(overScrollCallback != null) {
            overScrollCallback.onOverScrolled(scrollX, scrollY);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollCallback != null) {
            scrollCallback.onScrolled(l, t);
        }
    }

    /**
     * Makes the protected computeHorizontalScrollRange callable from outside, for example to
     * compare it with the current scroll position.
     */
    public int getHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    public OnOverScrolledChangedCallback getOnOverScrolledChangedCallback() {
        return overScrollCallback;
    }

    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return scrollCallback;
    }

    /**
     * The vertical counterpart of getHorizontalScrollRange.
     */
    public int getVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    public void setOnOverScrolledChangedCallback(OnOverScrolledChangedCallback callback) {
        overScrollCallback = callback;
    }
    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        scrollCallback = callback;
    }
}
