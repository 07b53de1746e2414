// Stand-in for com.tsongkha.spinnerdatepicker: day (optional), month and year spinners.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/** Three NumberPickers kept within the min and max dates; months are zero-based as in Calendar. */
public class DatePicker extends LinearLayout {

    private final NumberPicker day;
    private final NumberPicker month;
    private final NumberPicker year;
    private final Calendar min;
    private final Calendar max;
    private final Calendar date = Calendar.getInstance();

    DatePicker(Context context, boolean showDay, Calendar min, Calendar max, Calendar initial) {
        super(context);
        this.min = min;
        this.max = max;
        setOrientation(HORIZONTAL);
        day = addPicker(context);
        month = addPicker(context);
        year = addPicker(context);
        day.setVisibility(showDay ? VISIBLE : GONE);
        date.clear();
        date.set(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
        NumberPicker.OnValueChangeListener listener = (picker, oldValue, newValue) -> {
            int y = year.getValue();
            int m = month.getValue();
            Calendar first = Calendar.getInstance();
            first.clear();
            first.set(y, m, 1);
            int d = Math.min(day.getValue(), first.getActualMaximum(Calendar.DAY_OF_MONTH));
            date.set(y, m, d);
            update();
        };
        day.setOnValueChangedListener(listener);
        month.setOnValueChangedListener(listener);
        year.setOnValueChangedListener(listener);
        update();
    }

    private NumberPicker addPicker(Context context) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    /** Clamps the date into [min, max] and sets each picker's range and value from it. */
    private void update() {
        if (min != null && date.before(min)) date.setTimeInMillis(min.getTimeInMillis());
        if (max != null && date.after(max)) date.setTimeInMillis(max.getTimeInMillis());
        int y = date.get(Calendar.YEAR);
        int m = date.get(Calendar.MONTH);
        boolean minYear = min != null && y == min.get(Calendar.YEAR);
        boolean maxYear = max != null && y == max.get(Calendar.YEAR);
        boolean minMonth = minYear && m == min.get(Calendar.MONTH);
        boolean maxMonth = maxYear && m == max.get(Calendar.MONTH);

        year.setMinValue(min != null ? min.get(Calendar.YEAR) : 1900);
        year.setMaxValue(max != null ? max.get(Calendar.YEAR) : 2100);
        year.setWrapSelectorWheel(false);
        year.setValue(y);

        int firstMonth = minYear ? min.get(Calendar.MONTH) : 0;
        int lastMonth = maxYear ? max.get(Calendar.MONTH) : 11;
        String[] names = new DateFormatSymbols().getShortMonths();
        String[] shown = new String[lastMonth - firstMonth + 1];
        System.arraycopy(names, firstMonth, shown, 0, shown.length);
        month.setDisplayedValues(null);
        month.setMinValue(firstMonth);
        month.setMaxValue(lastMonth);
        month.setDisplayedValues(shown);
        month.setWrapSelectorWheel(false);
        month.setValue(m);

        day.setMinValue(minMonth ? min.get(Calendar.DAY_OF_MONTH) : 1);
        day.setMaxValue(maxMonth ? max.get(Calendar.DAY_OF_MONTH) : date.getActualMaximum(Calendar.DAY_OF_MONTH));
        day.setWrapSelectorWheel(false);
        day.setValue(date.get(Calendar.DAY_OF_MONTH));
    }

    public int getYear() {
        return date.get(Calendar.YEAR);
    }

    public int getMonth() {
        return date.get(Calendar.MONTH);
    }

    public int getDayOfMonth() {
        return date.get(Calendar.DAY_OF_MONTH);
    }
}
