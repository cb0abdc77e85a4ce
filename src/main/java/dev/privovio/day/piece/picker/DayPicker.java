package dev.privovio.day.piece.picker;

import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import java.util.Locale;

/** Picker piece: reads back the value of the platform pickers for DayBridge.readNative. */
public final class DayPicker {
    /** True for a date, time or number picker. */
    public static boolean isPicker(View view) {
        return view instanceof DatePicker || view instanceof TimePicker || view instanceof NumberPicker;
    }

    /**
     * The picker's value as text: a date as "yyyy-MM-dd" (month counted from 1), a time as
     * "HH:mm", a number picker as its shown label when it has labels, else its number.
     */
    public static String readValue(View view) {
        if (view instanceof DatePicker d) {
            return String.format(Locale.ROOT, "%04d-%02d-%02d", d.getYear(), d.getMonth() + 1, d.getDayOfMonth());
        }
        if (view instanceof TimePicker t) {
            return String.format(Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute());
        }
        NumberPicker n = (NumberPicker) view;
        String[] labels = n.getDisplayedValues();
        return labels != null ? labels[n.getValue() - n.getMinValue()] : Integer.toString(n.getValue());
    }
}
