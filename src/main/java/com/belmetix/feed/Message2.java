/*
 * Holds one message with its sender, recipients and text timestamp. Messages order by the sentDate
 * string and then by messageId, and parseDate reads the first 17 characters with the pattern
 * yyyyMMdd'T'HH:mm:ss.
 */
package com.belmetix.feed;

import java.util.Date;

class Message2 implements Comparable<Message2> {
    Integer messageId;
    Integer state;
    String sentDate;
    String shortContent;
    String textBody;
    String subject;
    UserInfo sender;
    UserInfo[] recipients;

    @Override
    public int compareTo(Message2 msg2){
        if (sentDate.equals(msg2.sentDate)) {
            return messageId.compareTo(msg2.messageId);
        }

        // Plain string order is also time order here, because the date format is fixed-width with
        // the most significant field first.
        return sentDate.compareTo(msg2.sentDate);
    }

    Date parseDate() {
        // The sent date must be at least 17 characters long, or substring throws.
        String dateStr = sentDate.substring(0, 17);
        String format = "yyyyMMdd'T'HH:mm:ss";
        return AppUtils.parseDate(dateStr, format);
    }
}
