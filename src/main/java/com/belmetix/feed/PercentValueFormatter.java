package com.belmetix.feed;

import b3.h_2;

import c3.c_2;

class PercentValueFormatter extends c_2 {
    @Override
    public String c(float value, h_2 axis) {
        // Values under 3.5 get no label; others round, e.g. 3.5 gives "4%".
        if(value >= 3.5)
            return Math.round(value) + "%";
        else
            return "";
    }
}
