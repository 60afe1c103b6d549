/*
 * Static date helpers for the schedules: Italian date formatting, a fixed reference date, minute
 * arithmetic, and the minutes left until a 03:00 cutoff measured against the current moment from
 * Moment and Clock.
 */
package app.core;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.search.TimeUtils.Clock;
import app.search.TimeUtils.Moment;

public abstract class TimeUtils {

    // Formats as "dd MMM yyyy" with Italian month names.
    public static String formatDate(java.util.Date date) {
        return new java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.ITALY).format(date);
    }

    // Fixed reference date (1 January 2005); null if it cannot be parsed.
    public static java.util.Date getReferenceDate() {
        // Parsed in the default time zone, so the exact instant depends on the device setting.
        DateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
        Date date = null;
        try {
            date = dateFormat.parse("05/01/01 00:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Example: 90 minutes adds 5,400,000 ms; negative values move the date back.
     */
    public static Date addMinutes(long minutesToAdd, Date date) {

        return new Date(date.getTime() + (minutesToAdd*60l*1000l));

    }

    // Minutes from now to the next 03:00 cutoff, or 0 if date is more than a day old.
    public static long minutesUntilCutoff(Date date){
        Calendar current = Calendar.getInstance();
        current.setTime(Moment.create().date);
        Calendar result = Calendar.getInstance();
        result.setTime(Moment.create().date);

        Calendar timestamp = Calendar.getInstance();
        timestamp.setTime(date);

        long minutesSince = (current.getTimeInMillis() - timestamp.getTimeInMillis()) / 60000;
        if (minutesSince > 1440){
            return 0;
        }

        // The 1440 guard keeps the timestamp within a day before now, so equal day of month means
        // the same day and the cutoff is tomorrow's 03:00, otherwise today's. Example: date 22:00,
        // now 23:30 gives 210; date yesterday, now 01:00 gives 120, and after 03:00 that result
        // turns negative.
        result.add(Calendar.DAY_OF_MONTH, (timestamp.get(Calendar.DAY_OF_MONTH) == current.get(Calendar.DAY_OF_MONTH)) ? 1 : 0);
        result.set(Calendar.HOUR_OF_DAY, 3);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);

        return (result.getTimeInMillis() - current.getTimeInMillis()) / 60000;
    }

    // Minutes from now to 03:00 of the day after date.
    public static long minutesUntilNextCutoff(Date date){
        Calendar current = Calendar.getInstance();
        current.setTime(Moment.create().date);
        current.setTime(date);
        current.add(Calendar.DAY_OF_MONTH, 1);
        current.set(Calendar.HOUR_OF_DAY, 3);
        current.set(Calendar.MINUTE, 0);
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MILLISECOND, 0);

        // Example: date 22:00 and now 23:00 put the cutoff at 03:00 next day, 240 minutes; the int
        // cast truncates before the value widens back to long.
        return (int)((current.getTimeInMillis() - Clock.now()) / 60000);
    }
}
