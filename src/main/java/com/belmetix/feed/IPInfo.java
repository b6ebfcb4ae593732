/*
 * Holds an IP lookup result: the address, city, region name and code, country code, coordinates
 * and a nested location record. The constructor sets every field once from its arguments.
 */
package com.belmetix.feed;

class IPInfo {

    String ip;
    String city;
    String region_name;
    String region_code;
    String country_code;
    double latitude;
    double longitude;
    IPInfoLocation location;

    IPInfo(String ip,
           String city,
           String region_name,
           String region_code,
           String country_code,
           double latitude,
           double longitude,
           IPInfoLocation location) {
        this.ip = ip;
        this.city = city;
        this.region_name = region_name;
        this.country_code = country_code;
        this.region_code = region_code;
        this.latitude = latitude;
        this.longitude = longitude;
        this.location = location;
    }
}
