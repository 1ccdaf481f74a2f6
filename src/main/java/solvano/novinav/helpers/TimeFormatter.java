/*
 * Formats a duration in seconds as "H h M min", or "M min" under an hour; leftover seconds are
 * dropped.
 */
package solvano.novinav.helpers;

public class TimeFormatter {
    public static String getFormattedTime(Integer duration){
        // E.g. 3725 gives 1 hour with 125 seconds left, so 2 minutes, giving "1 h 2 min".
        int hours = duration / 3600;
        int remainder = duration - hours * 3600;
        int minutes = remainder / 60;
        String timeString = null;

        if (hours != 0)
            timeString = Integer.toString(hours) + " h " + Integer.toString(minutes) + " min";

        if (hours == 0)
            timeString = Integer.toString(minutes) + " min";

        return timeString;
    }
}
