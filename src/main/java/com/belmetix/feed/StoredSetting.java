package com.belmetix.feed;

/**
 * The boxed flag can be null, which is distinct from false.
 */
class StoredSetting {
    String value;
    Boolean flag;
}
