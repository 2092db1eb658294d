package com.welvatec.C4uRetailer.widget;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.welvatec.C4uRetailer.R;

import java.util.Calendar;

/**
 * Card expiry picker: a month (1-12) and a four-digit year, from this month on. The chosen values
 * go to the listener as onDateSet(null, 0, month, year): the third argument is the month 1-12 and
 * the fourth the year (there is no day, so the second is 0).
 */
public class DatePickerFragment extends DialogFragment {

    /**
     * Years offered from the current one on.
     */
    public static final int YEARS_AHEAD = 20;

    DatePickerDialog.OnDateSetListener onDateSetListener;

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        onDateSetListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_card_expiry, null);
        final NumberPicker monthPicker = (NumberPicker) dialogView.findViewById(R.id.card_expiry_month_picker);
        final NumberPicker yearPicker = (NumberPicker) dialogView.findViewById(R.id.card_expiry_year_picker);

        Calendar now = Calendar.getInstance();
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setValue(now.get(Calendar.MONTH) + 1);
        yearPicker.setMinValue(now.get(Calendar.YEAR));
        yearPicker.setMaxValue(now.get(Calendar.YEAR) + YEARS_AHEAD);
        yearPicker.setValue(now.get(Calendar.YEAR));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Card Expiry").setView(dialogView)
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is set after show(); a picker restored by the system has none.
                        if (onDateSetListener != null) {
                            onDateSetListener.onDateSet(null, 0, monthPicker.getValue(), yearPicker.getValue());
                        }
                    }
                })
                .setNegativeButton("Cancel", null);
        return builder.create();
    }
}
