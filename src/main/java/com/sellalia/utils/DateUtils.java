package com.sellalia.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates of K-line bars: int or String yyyyMMdd.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /** Label of a bar's time: 20240105 gives "2024-01-05". */
    public static String formatTime(int time) {
        String s = toDateString(time);
        if (s.length() != 8) {
            return s;
        }
        return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6);
    }

    public static String toDateString(int time) {
        return String.valueOf(time);
    }

    /** The date the given number of days before yyyyMMdd, as yyyyMMdd. */
    public static String shiftDate(int days, String yyyyMMdd) {
        Calendar c = toCalendar(yyyyMMdd);
        c.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime());
    }

    /** Both dates lie in the same Monday-to-Sunday week. */
    public static boolean isSameWeek(String date1, String date2) {
        Calendar c1 = toCalendar(date1);
        Calendar c2 = toCalendar(date2);
        c1.add(Calendar.DAY_OF_MONTH, -((c1.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        c2.add(Calendar.DAY_OF_MONTH, -((c2.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameMonth(String date1, String date2) {
        return date1.length() >= 6 && date2.length() >= 6 && date1.substring(0, 6).equals(date2.substring(0, 6));
    }

    /** Same year: the period after month. */
    public static boolean isSameLongerPeriod(String date1, String date2) {
        return date1.length() >= 4 && date2.length() >= 4 && date1.substring(0, 4).equals(date2.substring(0, 4));
    }

    private static Calendar toCalendar(String yyyyMMdd) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        f.setLenient(false);
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(f.parse(yyyyMMdd));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a yyyyMMdd date: " + yyyyMMdd, e);
        }
        return c;
    }
}
