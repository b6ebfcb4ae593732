/*
 * A single field, named exactly as its JSON key, holds a place's subdivision code.
 */
package com.belmetix.feed;

/**
 * The first-level administrative code of a GeoNames place, as in "adminCodes1": {"ISO3166_2": "ON"}.
 */
class AdminCode {
    String ISO3166_2;
}
