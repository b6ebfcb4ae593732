package com.belmetix.feed;

class FlagState {
    Integer messageId;
    Integer result;
    String errorText;

    /**
     * A null result throws on unboxing. Any value other than 1 counts as unset.
     */
    Boolean isFlagSet() {
        return result == 1;
    }
}
