/*
 * Plain JUnit checks of DateUtils on yyyyMMdd strings, run without Robolectric.
 */
package com.sellalia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The date rules that week, month and year bars and the history request rest on. */
public class DateUtilsTest {

    @Test
    public void weeksRunMondayToSundayAcrossYearsAndShiftsGoBack() {
        // 2023-12-31 is a Sunday, so it shares a week with Monday the 25th but not with Monday
        // 2024-01-01.
        assertTrue(DateUtils.isSameWeek("20231231", "20231225"));
        assertTrue(DateUtils.isSameWeek("20240101", "20240107"));
        assertFalse(DateUtils.isSameWeek("20231231", "20240101"));
        // Both are Fridays a year apart, so the same weekday alone does not make the same week.
        assertFalse(DateUtils.isSameWeek("20240105", "20250103"));
        assertTrue(DateUtils.isSameMonth("20240201", "20240229"));
        assertFalse(DateUtils.isSameLongerPeriod("20231229", "20240102"));
        // Shifting 20240301 by 1 gives 20240229, so a shift of n goes n days back and counts the
        // leap day.
        assertEquals("20240229", DateUtils.shiftDate(1, "20240301"));
        assertEquals("2024-03-01", DateUtils.formatTime(20240301));
    }
}
