package com.belmetix.feed;

import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

// Class Prop - A single custom property holding an int and a string value
class Prop {
    /**
     * These names match the keys the JSON constructor reads.
     */
    @SerializedName("id")
    int ID;

    @SerializedName("iVal")
    Integer intVal;

    @SerializedName("sVal")
    String strVal;

    // Default constructor
    Prop () { }

    // Constructor implementation for JSON
    Prop (JSONObject json) {
        if (json != null) {
            setID(AppUtils.getJsonInt(json, "id"));

            // Absent keys leave intVal and strVal null. The id is read unconditionally.
            if (json.has("iVal"))
                setIntVal(AppUtils.getJsonInteger(json, "iVal"));
            if (json.has("sVal"))
                setStrVal(AppUtils.getJsonString(json, "sVal"));
        }
    }

    // Constructor implementation for SQLite Cursor
    Prop (Cursor cur) {
        setID(cur.getInt(cur.getColumnIndex("ID")));
        // This path always sets intVal, so it is never null here, unlike after the JSON
        // constructor.
        setIntVal(cur.getInt(cur.getColumnIndex("IntVal")));
        setStrVal(cur.getString(cur.getColumnIndex("StrVal")));
    }

    int getID() { return ID; }
    Integer getIntVal() { return intVal; }
    String getStrVal() { return strVal; }

    void setID(int id) { ID = id; }
    void setIntVal(int val) { intVal = val; }
    void setStrVal(String val) { strVal = val; }
}
