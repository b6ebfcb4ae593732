/*
 * Shows a spinner-only date picker inside an alert dialog and reports the picked day to the
 * hosting context as an end-of-day timestamp string. The host must implement NoticeDialogListener
 * because onAttach casts the context to it. After that cast succeeds, each button forwards to the
 * listener, passing this fragment so the host can tell which dialog answered.
 */
package com.belmetix.feed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import timber.log.Timber;

public class MarkReadDialog extends DialogFragment {

    interface NoticeDialogListener {
        void onMarkReadConfirmed(DialogFragment dialog, String dateString);
        void onMarkReadCancelled(DialogFragment dialog);
    }

    NoticeDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        DatePicker dateView = new DatePicker(getActivity());
        dateView.setSpinnersShown(true);
        dateView.setCalendarViewShown(false);
        builder.setView(dateView);
        builder.setMessage("Mark articles read until:")
                .setPositiveButton("Mark Read", (dialog,id) -> this.onDateSet(dateView,dialog,id))
                .setNegativeButton("Cancel", (dialog,id) -> this.onCancelClicked(dialog,id));
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Casting here fails when the fragment attaches, not later on a button press, and the
            // rethrown message names the host that lacks the interface.
            listener = (NoticeDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    private void onDateSet(DatePicker picker, DialogInterface dialog, int which) {
        // Starts from the current moment and overwrites only year, month and day. The format below
        // keeps only the date, so the time fields do not matter. DatePicker and Calendar both
        // count months from 0, so the month passes through unchanged.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR,picker.getYear());
        c.set(Calendar.MONTH,picker.getMonth());
        c.set(Calendar.DAY_OF_MONTH,picker.getDayOfMonth());
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Locale.US keeps the digits ASCII. The fixed suffix gives the shape "yyyy-MM-dd 23:59",
        // so the cutoff covers the whole picked day.
        String pickedDate = f.format(c.getTime()) + " 23:59";
        Timber.d("Picker date is %s",pickedDate);
        listener.onMarkReadConfirmed(this,pickedDate);
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        listener.onMarkReadCancelled(this);
    }
}
