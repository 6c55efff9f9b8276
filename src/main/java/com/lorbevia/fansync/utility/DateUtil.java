/*
 * Formats dates as month/day/year with 24-hour time, with or without seconds. It uses the US
 * locale so the digits and layout do not change with the device, and it returns "N/A" for null.
 */
package com.lorbevia.fansync.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    public static String getFormattedDateAndTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);

        return (date != null) ? sdf.format(date) : "N/A";
    }

    public static String getFormattedDateAndTimeWithSeconds(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

        return (date != null) ? sdf.format(date) : "N/A";
    }
}
