package com.belmetix.feed;

/**
 * The boxed success can be null, which is distinct from false.
 */
class StoredSetting {
    String resultText;
    Boolean success;
}
