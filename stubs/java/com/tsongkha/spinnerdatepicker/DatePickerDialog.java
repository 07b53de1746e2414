// Stand-in for com.tsongkha.spinnerdatepicker: the dialog holding the spinner date picker.
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Calendar;

public class DatePickerDialog extends AlertDialog {

    /** Told the chosen date when the dialog's OK button is pressed; months are zero-based. */
    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    DatePickerDialog(Context context, Context pickerContext, OnDateSetListener callback, boolean showDay,
                     Calendar min, Calendar max, Calendar initial) {
        super(context);
        final DatePicker picker = new DatePicker(pickerContext, showDay, min, max, initial);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> {
            if (callback != null) {
                callback.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }
}
