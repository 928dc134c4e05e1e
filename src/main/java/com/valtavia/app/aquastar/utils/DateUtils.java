/*
 * Converts between wall-clock times and a 32-bit seconds count that timeShift anchors at
 * 2000-01-01, and packs such counts into 4-byte big-endian arrays. Outgoing values add timeShift
 * to Unix seconds; convertSeconds subtracts it again, so getTime(byte[]), getHour and getMin can
 * read a received value back. The shared sdf formatter parses the fixed date strings and formats
 * results in the default time zone. Further helpers split second counts into parts, name weekdays
 * and format hours and minutes for display in 12-hour or 24-hour style.
 */
package com.valtavia.app.aquastar.utils;

import android.content.Context;

import com.valtavia.app.aquastar.R;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {
    private static final String TAG = "DateUtils";
    /**
     * Pattern matching STARTDATE, INTERVAL_INI_DATE and TEST_DATE, shared by the parsing and
     * formatting methods here.
     */
    private static DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static final String STARTDATE = "2000/01/01 00:00:00";
    private static final String INTERVAL_INI_DATE = "2017/01/01 00:00:00";
    private static final String TEST_DATE = "2018/1/22 15:03:00";

    /**
     * Unix seconds plus timeShift, with milliseconds dropped by the division; any exception gives
     * 0.
     */
    public static long getCurTime() {
        long currentTimestamp;
        currentTimestamp = System.currentTimeMillis()/1000;
        long shift;
        try {
            shift = timeShift();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        currentTimestamp += shift;
        return currentTimestamp;
    }


    /**
     * This is the offset added to Unix seconds to get device seconds. It includes the change in the
     * zone's offset from 2000-01-01 to now, so DST counts only when it applies now and did not then,
     * or the reverse. In a UTC zone with no DST the result is -946684800, and a parse failure gives 0.
     */
    public static long timeShift() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        long t = 0;
        TimeZone zone = TimeZone.getDefault();
        try {
            Date startTime = dateFormat.parse("2000-01-01 00:00:00");
            // With offsets applied the result works out to local wall-clock seconds since
            // 2000-01-01 00:00; in a UTC+8 zone without DST the shift is -946656000.
            int d = (zone.getOffset(System.currentTimeMillis()) - zone.getOffset(startTime.getTime()))/1000;
            t =  startTime.getTime()/1000 - d;
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
        return 0-t;
    }

    /**
     * Unix seconds of local midnight on 2000-01-01, with no shift applied; 0 on parse failure.
     */
    public static long get2000_01_01_Time() {
        long pastTime = 0;
        try {
            Date dateInfo = sdf.parse(STARTDATE);
            pastTime = TimeUnit.MILLISECONDS.toSeconds(dateInfo.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return pastTime;
    }

    public static long getDefaultIntervalTime() {
        return getTestTime(INTERVAL_INI_DATE);
    }

    /**
     * Only the low 32 bits are sent, big-endian as ByteBuffer writes by default.
     */
    public static byte[] getCurTimeInBytes() {
        ByteBuffer b = ByteBuffer.allocate(4);
        long curTime = getCurTime();
        b.putInt((int)curTime);
        return b.array();
    }

    /**
     * Takes Unix seconds; the compound += narrows the long shift sum back to int.
     */
    public static byte[] getTimeInBytes(int time) {
        ByteBuffer b = ByteBuffer.allocate(4);
        long shift = timeShift();
        time += shift;
        b.putInt(time);
        return b.array();
    }

    public static byte[] getTestInBytes() {
        ByteBuffer b = ByteBuffer.allocate(4);
        long time;
        time = getTestTime(TEST_DATE);

        b.putInt((int)time);
        return b.array();
    }

    /**
     * Today at the given hour and minute, with seconds zeroed, as device seconds.
     */
    public static long getTime(int setHour, int setMinute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, setHour);
        calendar.set(Calendar.MINUTE, setMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long dateInfo;
        try {
            dateInfo = TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());
            dateInfo += timeShift();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return dateInfo;
    }

    /**
     * Turns 4 device-second bytes back into Unix seconds and formats them with sdf.
     */
    public static String getTime(byte[] b) {
        Date date1;
        long time = convertSeconds(b);
        date1 = new Date(time * 1000);
        return sdf.format(date1);
    }

    public static String convertToStr(long time) {
        Date date;
        date = new Date(time * 1000);
        return sdf.format(date);
    }

    /**
     * The hour is read in the default zone from the same bytes that getTime(byte[]) decodes.
     */
    public static int getHour(byte[] b) {
        long time = convertSeconds(b);
        Date date = new Date(time * 1000);
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH");
        return Integer.valueOf(sdf1.format(date));
    }

    public static int getMin(byte[] b) {
        long time = convertSeconds(b);
        Date date = new Date(time * 1000);
        SimpleDateFormat sdf2 = new SimpleDateFormat("mm");
        return Integer.valueOf(sdf2.format(date));
    }

    /**
     * Takes Unix seconds and returns the short day name in the default locale.
     */
    public static String getWeekday(long second) {
        String weekday;
        Date date3 = new Date(second * 1000);
        SimpleDateFormat sdf3 = new SimpleDateFormat("EE");
        weekday = sdf3.format(date3);
        return weekday;
    }

    /**
     * weekIndex uses Calendar.DAY_OF_WEEK values (SUNDAY 1 to SATURDAY 7) and moves the current
     * date within its week.
     */
    public static String getWeekday(int weekIndex) {
        String weekday = "";
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, weekIndex);

        SimpleDateFormat sdf = new SimpleDateFormat("EE");
        weekday = sdf.format(calendar.getTime());
        return weekday;
    }

    /**
     * Takes Unix seconds, not device seconds.
     */
    public static int getHour(long time) {
        Date startTime = new Date(time*1000);
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH");
        return Integer.valueOf(sdf1.format(startTime));
    }

    public static int getMin(long time) {
        Date startTime = new Date(time*1000);
        SimpleDateFormat sdf2 = new SimpleDateFormat("mm");

        return Integer.valueOf(sdf2.format(startTime));
    }

    public static int getSec(long time) {
        Date startTime = new Date(time*1000);
        SimpleDateFormat sdf2 = new SimpleDateFormat("ss");

        return Integer.valueOf(sdf2.format(startTime));
    }

    /**
     * Minutes are not capped at 60: 125 gives {2, 5}, 3725 gives {62, 5}.
     */
    public static int[] splitToComponentTimesNoHour(long srcTime) {
        int time = (int) srcTime;
        int m, s;
        m = time/60;
        time -= 60*m;
        s = time;
        return new int[]{m, s};
    }

    /**
     * Difference in milliseconds between GMT+8 and the default zone's raw offset, ignoring DST; a
     * UTC default gives 28,800,000.
     */
    public static int timeDiff() {
        TimeZone tzGMT8 = TimeZone.getTimeZone("GMT+08:00");
        int offset = tzGMT8.getRawOffset();
        int offset2 = TimeZone.getDefault().getRawOffset();
        return offset - offset2;
    }

    /**
     * 3725 seconds gives {1, 2, 5}.
     */
    public static int[] splitToComponentTimes(long srcTime) {
        int time = (int) srcTime;
        int h, m, s;
        h = time/3600;
        time -= 3600*h;
        m = time/60;
        time -= 60*m;
        s = time;
        return new int[]{h, m, s};
    }

    private static int[] splitToComponentTimesWithDays(long srcTime) {
        int time = (int) srcTime;
        int d,h, m, s;
        d = time/86400;
        h = time/3600 - d*24;
        time -= 3600*h;
        if (time > 0) h++;
        m = time/60;
        s = time - 60*m;
        if (h == 24) {
            h = 0; d++;
        }
        return new int[]{d, h, m, s};
    }

    /**
     * Reads the first 4 bytes as a signed big-endian int and subtracts timeShift, undoing
     * getTimeInBytes and getCurTimeInBytes to give Unix seconds.
     */
    public static long convertSeconds(byte[] b) {
        long shift;
        long time = ByteBuffer.wrap(b).getInt();
        try {
            shift = timeShift();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        time -= shift;
        return time;
    }

    /**
     * 5 gives "05"; 10 and above are left as they are.
     */
    public static String pad(int n) {
        return n >= 10 ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    /**
     * In 12-hour mode 0 becomes 12 am, 12 stays 12 pm and 13 becomes 1 pm; the period goes before
     * the time when the display language name is "中文", after it otherwise.
     */
    public static String getTime(Context context, int hour, int minute) {
        if (!android.text.format.DateFormat.is24HourFormat(context)) {
            String timePeriod;
            if (hour == 0) {
                timePeriod = context.getString(R.string.am);
                hour = 12;
            } else if (hour < 12) {
                timePeriod = context.getString(R.string.am);
            } else if (hour == 12) {
                timePeriod = context.getString(R.string.pm);
            } else {
                timePeriod = context.getString(R.string.pm);
                hour -= 12;
            }

            if (Locale.getDefault().getDisplayLanguage().equals("中文")) {
                return timePeriod + " " + pad(hour) + ":" + pad(minute);
            }
            return pad(hour) + ":" + pad(minute) + " " + timePeriod;
        }
        // In 24-hour mode both branches return the same padded text.
        if (Locale.getDefault().getDisplayLanguage().equals("中文")) {
            return pad(hour) + ":" + pad(minute);
        } else {
            return pad(hour) + ":" + pad(minute);
        }
    }

    /**
     * strTime, in the form of sdf, in device seconds, or 0 if it cannot be parsed.
     */
    public static long getTestTime(String strTime) {
        long pastTime = 0;
        try {
            Date dateInfo = sdf.parse(strTime);
            pastTime = TimeUnit.MILLISECONDS.toSeconds(dateInfo.getTime());
            // sdf parses in the default zone, so adding the shift turns the Unix seconds into
            // device seconds.
            pastTime += timeShift();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return pastTime;
    }
}
