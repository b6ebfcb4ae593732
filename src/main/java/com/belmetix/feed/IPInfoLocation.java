/*
 * Location part of an IP lookup: a nullable Integer geoname id and an EU flag.
 */
package com.belmetix.feed;

class IPInfoLocation {
    Integer geoname_id;
    boolean is_eu;

    IPInfoLocation(Integer geoId, boolean isEu) {
        this.geoname_id = geoId;
        this.is_eu = isEu;
    }
}
