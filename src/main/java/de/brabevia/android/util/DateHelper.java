/*
 * Static date helpers: an absolute time difference converted to a chosen unit, and four
 * fixed-pattern formatters that each build a new SimpleDateFormat per call in the default time
 * zone.
 */
package de.brabevia.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateHelper {

    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diff = Math.abs(date2.getTime() - date1.getTime());
        // convert truncates, so a 90-minute difference requested in HOURS gives 1.
        return timeUnit.convert(diff, TimeUnit.MILLISECONDS);
    }

    public static String getDateFormattedLong(Date date, Locale locale) {
        return new SimpleDateFormat("dd MMMM yyyy", locale).format(date);
    }

    public static String getDateFormattedShort(Date date, Locale locale) {
        return new SimpleDateFormat("dd.MM.yyyy", locale).format(date);
    }

    public static String getDateFormattedFull(Date date, Locale locale) {
        return new SimpleDateFormat("HH:mm dd.MM.yyyy", locale).format(date);
    }

    public static String getDateFormattedFullShort(Date date, Locale locale) {
        return new SimpleDateFormat("HH:mm dd.MM", locale).format(date);
    }
}
