/*
 * Search result: an array of GeoName entries and the total result count.
 */
package com.belmetix.feed;

class GeoResponse {

    GeoName[] geonames;
    int totalResultsCount;
}
