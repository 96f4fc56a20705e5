package com.apple.row.calls.tinkerSupport;

import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

public class CommonMethods {

    /** Calendar days from the given day to today: 0 for today, 1 for yesterday. */
    public static int DateDiffValue(Calendar cal) {
        ZoneId zone = cal.getTimeZone().toZoneId();
        LocalDate day = Instant.ofEpochMilli(cal.getTimeInMillis()).atZone(zone).toLocalDate();
        return (int) ChronoUnit.DAYS.between(day, LocalDate.now(zone));
    }

    /** The value formatted with a DecimalFormat pattern: ("00", 7) gives "07". */
    public static String customFormat(String pattern, int value) {
        return new DecimalFormat(pattern).format(value);
    }
}
