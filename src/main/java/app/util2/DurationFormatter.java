/*
 * Turns a minute count into English text such as "2 Hours 5 Mins", using the singular for 1 and "0
 * Mins" when both parts are zero. formatDuration folds whole days into the hour count, while
 * formatHoursMinutes drops them. toMinutes converts milliseconds into the minutes both formatters
 * take.
 */
package app.util2;

import java.util.concurrent.TimeUnit;

public enum DurationFormatter
{
    INSTANCE;

    public static String formatDuration(long minutes)
    {
        // Splits the input into days, leftover hours and leftover minutes; the MINUTES.toMinutes
        // call returns its argument unchanged.
        final long day    = TimeUnit.MINUTES.toDays(minutes);
        final long hour   = TimeUnit.MINUTES.toHours(minutes - TimeUnit.DAYS.toMinutes(day));
        final long minute = TimeUnit.MINUTES.toMinutes(minutes - TimeUnit.DAYS.toMinutes(day) - TimeUnit.HOURS.toMinutes(hour));

        final StringBuilder sb = new StringBuilder();
        final long allMinutes = minute;
        // Example: 1505 minutes gives day 1, hour 1, minute 5, so totalHours is 25 and the result
        // is "25 Hours 5 Mins".
        final long totalHours = hour + (day * 24);

        // When minutes are zero the trailing space stays, e.g. 60 gives "1 Hour ". Negative input
        // matches no branch and yields an empty string.
        if(totalHours > 0) {
            if(totalHours == 1)
                sb.append(totalHours + " Hour ");
            else
                sb.append(totalHours + " Hours ");
        }
        if(allMinutes > 0) {
            if(allMinutes == 1)
                sb.append(allMinutes + " Min");
            else
                sb.append(allMinutes + " Mins");
        }
        if(allMinutes == 0 && totalHours == 0) {
            sb.append("0 Mins");
        }
                    
        return(sb.toString());
    }

    public static String formatHoursMinutes(long minutes)
    {
        final long day    = TimeUnit.MINUTES.toDays(minutes);
        final long hour   = TimeUnit.MINUTES.toHours(minutes - TimeUnit.DAYS.toMinutes(day));
        final long minute = TimeUnit.MINUTES.toMinutes(minutes - TimeUnit.DAYS.toMinutes(day) - TimeUnit.HOURS.toMinutes(hour));

        final StringBuilder sb = new StringBuilder();
        final long allMinutes = minute;

        // Days are discarded here: 1505 gives "1 Hour 5 Mins".
        if(hour > 0) {
            if(hour == 1)
                sb.append(hour + " Hour ");
            else
                sb.append(hour + " Hours ");
        }
        if(allMinutes > 0) {
            if(allMinutes == 1)
                sb.append(allMinutes + " Min");
            else
                sb.append(allMinutes + " Mins");
        }
        if(allMinutes == 0 && hour == 0) {
            sb.append("0 Mins");
        }

        return(sb.toString());
    }
    public static long toMinutes(long durationMs)
    {
        // Truncates toward zero: 119999 ms gives 1.
        return TimeUnit.MILLISECONDS.toMinutes(durationMs);
    }
}
