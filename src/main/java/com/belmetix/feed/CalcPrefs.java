/*
 * Keeps integer or string property values in the local Props table and mirrors changes to the
 * remote store through RemoteDbRequests. Each method opens its own ArticlesDbHelper and closes the
 * database and helper before returning, so no connection is shared between calls. The income
 * editor handler cleans up typed text, clamps it, optionally multiplies it by 12, and then saves
 * it through saveIntProp or removes it through deleteProp. getIntProp and getBoolProp read INTVAL
 * through findIntProp and fall back to the caller's default when the row is missing.
 */
package com.belmetix.feed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.Arrays;
import java.util.Locale;

import logging.Logger;

class CalcPrefs {
    static void deleteProps(Context context, int[] props) {
        // An empty array does nothing, not even the remote call. For {3, 7}, Arrays.toString gives
        // "[3, 7]", splitting on the brackets gives "" and "3, 7", and index 1 becomes the IN
        // list.
        if (props.length > 0) {
            String names = Arrays.toString(props).split("[\\[\\]]")[1];
            names = TextUtils.join(", ", names.split(", "));
            Logger.d("bulk deleting the following property values: %s", names);
            SQLiteDatabase db;
            SQLiteAssetHelper dbHelper;
            dbHelper = new ArticlesDbHelper(context);
            db = dbHelper.getWritableDatabase();
            String qryFinal = String.format("DELETE FROM Props WHERE ID IN (%s)", names);
            Logger.d(qryFinal);
            db.execSQL(qryFinal);
            db.close();
            dbHelper.close();
            // The remote call gets the same ids joined by dots, for example "3.7".
            RemoteDbRequests.deleteProperties(context, names.replace(", ", "."));
        }
    }

    static void replaceProps(Context context, Prop[] props) {
        if (props != null) {
            SQLiteDatabase db;
            SQLiteAssetHelper dbHelper;
            if (props.length > 0) {
                int[] ids = new int[props.length];
                for (int i = 0; i < props.length; i++) {
                    ids[i] = props[i].getID();
                }

                String names = Arrays.toString(ids).split("[\\[\\]]")[1];
                names = TextUtils.join(", ", names.split(", "));
                String where = String.format("ID NOT IN (%s)", names);

                dbHelper = new ArticlesDbHelper(context);
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                // Rows whose ID is not among the new props are deleted first, and the loop then
                // upserts each prop, so afterwards the table holds exactly the given set.
                db.delete("Props", where, new String[]{});
                for (Prop prop : props) {
                    ContentValues cv = new ContentValues();
                    cv.put("ID", prop.getID());
                    // A prop with a non-null int value stores INTVAL and nulls STRVAL; otherwise
                    // the string is stored and INTVAL is null.
                    if (prop.getIntVal() != null) {
                        cv.put("INTVAL", prop.getIntVal());
                        cv.putNull("STRVAL");
                    } else {
                        cv.putNull("INTVAL");
                        cv.put("STRVAL", prop.getStrVal());
                    }
                    db.replace("Props", null, cv);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                dbHelper.close();
            } else {
                AppUtils.executeSql(context, "DELETE FROM Props");
            }
        }
    }

    /**
     * Deletes the local row first, then asks the remote store to delete the same id.
     */
    static void deleteProp(Context context, int id) {
        SQLiteAssetHelper dbHelper = new ArticlesDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("Props", "ID = ?", new String[]{String.valueOf(id)});
        db.close();
        dbHelper.close();
        RemoteDbRequests.deleteProperty(context, id);
    }

    static Prop[] getProps(Context context) {
        Prop[] props = {};
        SQLiteAssetHelper dbHelper = new ArticlesDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String qry = "SELECT ID, INTVAL, STRVAL FROM Props";
        Cursor c = db.rawQuery(qry, null);
        if (c != null) {
            if (c.getCount() > 0) {
                // The array is sized to the row count, and moveToNext steps from before the first
                // row through each row in turn.
                props = new Prop[c.getCount()];
                for (int i = 0; i < c.getCount(); i++) {
                    if (c.moveToNext()) {
                        props[i] = new Prop(c);
                    }
                }
            }
            c.close();
        }

        db.close();
        dbHelper.close();
        return props;
    }

    static boolean getBoolProp(Context context, int id, boolean defaultValue) {
        Integer value = findIntProp(context, id);
        if (value == null) {
            return defaultValue;
        }
        // Only a stored 1 means true, so 0 or 2 both give false.
        return value == 1;
    }

    static int getIntProp(Context context, int id, int defaultValue) {
        Integer value = findIntProp(context, id);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    /**
     * Returns the INTVAL column (index 1) of the row with this id, or null when there is no such
     * row, so callers can tell a missing value from a stored 0.
     */
    static Integer findIntProp(Context context, int id) {
        boolean found = false;
        int value = 0;
        String qry = "SELECT ID, INTVAL, STRVAL FROM Props";
        qry += (String.format(Locale.US, " WHERE ID = %d", id));
        SQLiteAssetHelper dbHelper = new ArticlesDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(qry, null);
        if (c != null) {
            if (c.getCount() > 0) {
                found = true;
                c.moveToFirst();
                value = c.getInt(1);
            }
            c.close();
        }
        db.close();
        dbHelper.close();
        if (found) {
            return value;
        }
        return null;
    }

    /**
     * Runs only for Done or Next. It always returns false, so the editor's default action still
     * proceeds.
     */
    static Boolean onIncomeEditorAction(TextView view, int actionId) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            EditText textView = ((EditText) view);
            Boolean ignoreTriggers = (Boolean) textView.getTag(R.id.ignoreTriggers);
            // Processing needs the ignoreTriggers tag to be exactly false, and a missing tag means
            // nothing happens. The view's plain tag must hold the Integer property id.
            if (ignoreTriggers != null && !ignoreTriggers) {
                int propId = (int) view.getTag();
                // Thousands separators are removed, so "1,200" becomes "1200".
                String strValue = textView.getText().toString().replace(",", "");
                Integer storedValue = findIntProp(view.getContext(), propId);

                // The income may not be zero
                if ((strValue.equals("0") || strValue.equals("-0")) && propId == IncomeCalculator.INCOME) {
                    // The tag is set to true around the programmatic setText, so handlers that
                    // check it skip the change this causes.
                    textView.setTag(R.id.ignoreTriggers, true);
                    textView.setText("");
                    textView.setTag(R.id.ignoreTriggers, false);
                    Toast.makeText(view.getContext(), "Income must be > 0", Toast.LENGTH_SHORT).show();
                    strValue = "";
                }

                // Clearing the field, or leaving only a minus sign, removes a stored value instead
                // of saving 0.
                if (strValue.isEmpty() || strValue.equals("-")) {
                    boolean valueExists = storedValue != null && findIntProp(view.getContext(), propId) != null;
                    if (valueExists) {
                        deleteProp(view.getContext(), propId);
                    }
                    return false;
                }
                // Only a leading minus is kept: "-12-3" becomes "-123" and "12-3" becomes "123".
                if (strValue.substring(1).contains("-")) {
                    strValue = String.format("%s%s", strValue.substring(0, 1), strValue.substring(1).replace("-", ""));
                    textView.setText(strValue);
                }
                int value = AppUtils.parseIntOrZero(strValue);
                boolean monthly = CalcPrefs.isFlagEnabled(view.getContext());
                if (monthly) {
                    // keep the value * 12 within int range
                    if (value > Integer.MAX_VALUE / 12) {
                        value = Integer.MAX_VALUE / 12;
                    } else if (value < -Integer.MAX_VALUE / 12) {
                        value = -Integer.MAX_VALUE / 12;
                    }
                }
                // The field shows the clamped value as entered, but the value stored is the one
                // multiplied by 12 when the flag is on.
                textView.setText(AppUtils.formatNumber(value));
                value = monthly ? value * 12 : value;
                // Compares the unboxed number and saves only on a change, which also skips the
                // remote update when nothing changed.
                if (storedValue == null || storedValue != value) {
                    saveIntProp(view.getContext(), propId, value);
                }
            }
        }
        return false;
    }

    static void saveIntProp(Context context, int id, int value){
        // Type 1 selects INTVAL, so the empty string is ignored.
        saveProp(context, id, 1, value, "");
        RemoteDbRequests.updateProperty(context, id, value);
    }

    // type 1 stores intVal, any other type stores strVal
    private static void saveProp(Context context, int id, int type, int intVal, String strVal) {
        SQLiteAssetHelper dbHelper = new ArticlesDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("ID", id);
        if (type == 1) {
            cv.put("INTVAL", intVal);
            cv.putNull("STRVAL");
        } else {
            cv.putNull("INTVAL");
            cv.put("STRVAL", strVal);
        }
        // replace inserts the row, or replaces the existing row when its ID conflicts with a
        // unique key.
        db.replace("Props", null, cv);
        db.close();
        dbHelper.close();
    }

    static boolean isFlagEnabled(Context context) {
        // Reads property 4245 as a boolean and defaults to false when it is unset.
        return CalcPrefs.getBoolProp(context, 4245, false);
    }

    static void saveBoolProp(Context context, int id, boolean value) {
        // Stored as 1 or 0, which matches how getBoolProp reads it back.
        saveIntProp(context, id, value ? 1 : 0);
    }
}
