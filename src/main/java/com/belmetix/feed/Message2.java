package com.belmetix.feed;

import java.util.Date;

class Message2 implements Comparable<Message2> {
    Integer sequence;
    Integer priority;
    String timestamp;
    String from;
    String body;
    String subject;
    UserInfo author;
    UserInfo[] recipients;

    @Override
    public int compareTo(Message2 msg2){
        if (timestamp.equals(msg2.timestamp)) {
            return sequence.compareTo(msg2.sequence);
        }

        return timestamp.compareTo(msg2.timestamp);
    }

    Date parseDate() {
        // The timestamp must be at least 17 characters long, or substring throws.
        String dateStr = timestamp.substring(0, 17);
        String format = "yyyyMMdd'T'HH:mm:ss";
        return AppUtils.parseDate(dateStr, format);
    }
}
