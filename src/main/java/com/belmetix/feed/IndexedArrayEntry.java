/*
 * Pairs an int index with an int array, given directly or read from JSON as [index, values]; a
 * missing index reads as 0.
 */
package com.belmetix.feed;

import org.json.JSONArray;

class IndexedArrayEntry {
    int index = 0;
    int[] values;

    IndexedArrayEntry(int index, int[] values)
    {
        this.index = index;
        this.values = values;
    }

    IndexedArrayEntry(JSONArray entry)
    {
        index = entry.optInt(0);
        values = AppUtils.getJsonIntArray(entry.optJSONArray(1));
    }
}
