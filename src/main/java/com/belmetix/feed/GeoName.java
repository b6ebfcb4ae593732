/*
 * Place record with an id, country code and name, plus a distance and coordinates held as strings.
 */
package com.belmetix.feed;

class GeoName {

    int geonameId;
    String countryCode;
    String name;
    String distance;
    String lat;
    String lng;
    AdminCode adminCodes1;
}
