package com.belmetix.feed;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Hands the links of a text to a listener instead of opening them: a tap reports the link's text,
 * its address and its kind, a long press the text alone.
 */
class LinkMovementHelper extends LinkMovementMethod {

    enum LinkType { WEB_URL, EMAIL_ADDRESS, PHONE, OTHER }

    interface Listener {
        void onLinkClicked(String text, String url, LinkType type);

        void onLinkLongClicked(String text);
    }

    private final Listener listener;
    private long downTime;

    LinkMovementHelper(Listener listener, Context context) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downTime = event.getEventTime();
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        if (widget.getLayout() == null) {
            return false;
        }
        int line = widget.getLayout().getLineForVertical(y);
        int offset = widget.getLayout().getOffsetForHorizontal(line, x);
        URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
        if (links.length == 0) {
            return super.onTouchEvent(widget, buffer, event);
        }
        URLSpan link = links[0];
        String text = buffer.subSequence(buffer.getSpanStart(link), buffer.getSpanEnd(link)).toString();
        if (event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
            listener.onLinkLongClicked(text);
        } else {
            listener.onLinkClicked(text, link.getURL(), typeOf(link.getURL()));
        }
        return true;
    }

    private static LinkType typeOf(String url) {
        if (url.startsWith("mailto:")) return LinkType.EMAIL_ADDRESS;
        if (url.startsWith("tel:")) return LinkType.PHONE;
        if (url.startsWith("http://") || url.startsWith("https://")) return LinkType.WEB_URL;
        return LinkType.OTHER;
    }
}
