/*
 * Holds two Date values, both set to the Unix epoch, used as defaults.
 */
package com.belmetix.feed;

import java.util.Date;

class DateConstants {

    final static Date epoch = new Date(0L);
    final static Date minDate = new Date(0L);
}
