/*
 * Lets the user pick a date and time in an AlertDialog that holds a date picker and a 12-hour time
 * picker. onCreateDialog copies the fields of the Calendar passed to newInstance into the calendar
 * field. The picker callbacks keep that field current, and the title follows the date. The Set
 * button runs DateSetListener, which passes calendar and the dialog id to the host activity's
 * onDateSet; Cancel just closes the dialog.
 */
package com.norrador.taxiapp.premium.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.norrador.taxiapp.odo.R;

import java.util.Calendar;

/**
 * A Dialog that allow the user to set a date and time.
 */
public class DateTimeDialog extends DialogFragment implements OnDateChangedListener, OnTimeChangedListener {

    /**
     * Package-private so DateSetListener can read the edited value; it exists only after
     * onCreateDialog has run.
     */
    Calendar calendar;
    private AlertDialog dialog;

    /**
     * The Calendar is stored in the arguments as a Serializable, so it survives fragment
     * recreation along with dlgId.
     */
    public static DateTimeDialog newInstance(int dlgId, Calendar calendar) {
    	DateTimeDialog dateTimeDialog = new DateTimeDialog();
        Bundle args = new Bundle();
        args.putInt("dlgId", dlgId);
        args.putSerializable("cal", calendar);
        dateTimeDialog.setArguments(args);
        return dateTimeDialog;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Calendar now = (Calendar) getArguments().getSerializable("cal");

    	final int year = now.get(Calendar.YEAR);
        final int monthOfYear = now.get(Calendar.MONTH);
        final int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
        final int hour = now.get(Calendar.HOUR_OF_DAY);
        final int minute = now.get(Calendar.MINUTE);

        // A fresh Calendar in the device's default zone receives the year, month, day, hour and
        // minute, with seconds set to 0; the passed Calendar is only read.
        calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth, hour, minute, 0);

        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dlg_dt_picker, null);
        DatePicker datePicker = dialogView.findViewById(R.id.datePicker1);
        TimePicker timePicker = dialogView.findViewById(R.id.timePicker1);
        // init sets the starting date and registers this fragment for date changes.
        datePicker.init(year, monthOfYear, dayOfMonth, this);
        datePicker.setCalendarViewShown(false);
        timePicker.setOnTimeChangedListener(this);
        timePicker.setIs24HourView(false);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);

        // The title shows the abbreviated weekday and month, the day without a leading zero and
        // the four-digit year, in the default locale.
        builder.setTitle(String.format("%ta, %tb %te, %tY", this.calendar, this.calendar, this.calendar, this.calendar));
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.setPositiveButton(R.string.btn_set, new DateSetListener(this));
        this.dialog = builder.create();
        return dialog;
    }

    /**
     * Changes only the date fields, keeping the chosen time, and refreshes the title to match.
     */
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        calendar.set(year, monthOfYear, dayOfMonth);
        dialog.setTitle(String.format("%ta, %tb %te, %tY", this.calendar, this.calendar, this.calendar, this.calendar));
    }

    /**
     * The title shows no time, so it is not refreshed here.
     */
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
    }
}
