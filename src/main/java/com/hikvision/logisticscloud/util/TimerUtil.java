package com.hikvision.logisticscloud.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The backend's time strings: record and playbackUrl times "yyyy-MM-dd HH:mm:ss", VRM XML times
 * "yyyy-MM-dd'T'HH:mm:ss", both local time.
 */
public class TimerUtil {
    private static final String FORMAT_DAY = "yyyy-MM-dd";
    private static final String FORMAT_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String FORMAT_VRM_TIME = "yyyy-MM-dd'T'HH:mm:ss";

    public static String getTime_FormatTime_YYYYMMDD(Calendar calendar) {
        return new SimpleDateFormat(FORMAT_DAY, Locale.CHINA).format(calendar.getTime());
    }

    /**
     * Today at 00:00:00.000.
     */
    public static Calendar getDefaultCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * An 808 record time; null when it does not parse.
     */
    public static Calendar getCalendarByStrDate(String date) {
        return parse(date, FORMAT_TIME);
    }

    /**
     * A VRM XML time; null when it does not parse.
     */
    public static Calendar getCalendarByStrDate2(String date) {
        return parse(date, FORMAT_VRM_TIME);
    }

    public static String getTimeByDate(Date date) {
        return new SimpleDateFormat(FORMAT_TIME, Locale.CHINA).format(date);
    }

    private static Calendar parse(String date, String format) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(format, Locale.CHINA).parse(date));
            return calendar;
        } catch (Exception e) {
            return null;
        }
    }
}
