package com.belmetix.feed;

class FlagState {
    Integer id;
    Integer flag;
    String label;

    /**
     * A null flag throws on unboxing. Any value other than 1 counts as unset.
     */
    Boolean isFlagSet() {
        return flag == 1;
    }
}
