package com.tordaria.enkor.utilhelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HelperFunctions {

    /**
     * The picked date as dd-MMM-yyyy, the format the rest of the app writes and parses; month is
     * zero-based, as DatePicker gives it.
     */
    public static String formatDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(c.getTime());
    }
}
