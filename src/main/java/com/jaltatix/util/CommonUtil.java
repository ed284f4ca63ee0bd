/*
 * Static helpers for creating directories, wrapping strings as streams, scaling 16-bit audio
 * samples through ByteUtil, shifting times by the device's zone offset plus 7 hours, building and
 * formatting calendars, sleeping, rendering stack traces, and small string and array tasks. The
 * only shared state is dateFormat, which only transTime uses, and transTime is synchronized for
 * it.
 */
package com.jaltatix.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Character.UnicodeBlock;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CommonUtil {
    /**
     * Input to transTime must match this pattern exactly, or parse throws ParseException and
     * transTime returns null.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * mkdirs also creates missing parent directories, and its result is ignored, so a failed
     * creation goes unreported.
     */
    public static void makeDir(String dirStr) {
        File localFile = new File(dirStr);
        if (!localFile.exists()) {
            localFile.mkdirs();
        }
    }

    /**
     * getBytes uses the platform default charset, a null input returns null, and the stream's
     * bytes are copied when it is built.
     */
    public static InputStream getStringStream(String sInputString) {
        InputStream tInputStringStream = null;
        if (sInputString != null) {
            try {
                tInputStringStream = new ByteArrayInputStream(
                        sInputString.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return tInputStringStream;
    }

    // Scales big-endian 16-bit PCM samples in place by the given factor, clamping to the short range
    public static void raise(byte[] src,int factor)
    {
        // Each sample is two bytes, so an odd trailing byte is left as it is; for example, 5 bytes
        // give 2 samples and index 4 stays untouched.
        int n = src.length/2;

        int temp;
        byte[] target = new byte[2];
        for (int i = 0; i < n; i++)
        {
            // The pair is copied into target with its bytes swapped, and swapped back when written
            // out.
            target[1] = src[i*2];
            target[0] = src[i*2+1];
            temp = ByteUtil.byte2Short(target,0);	//轉short
            // The product is held in an int so it can exceed the short range before clamping; for
            // example, 20000 times 2 gives 40000, which is stored as 32767.
            temp = temp*factor;
            if (temp > 32767) temp=32767; else if(temp < -32767) temp=-32767;
            ByteUtil.short2Byte((short)temp,target,0);
            src[i*2] = target[1];
            src[i*2+1] = target[0];
        }
    }

    /**
     * Shifts a "yyyy-MM-dd HH:mm:ss" time by (local offset hours + 7) × direction. For example, on
     * a UTC+2 device with ServerToLocal (1), the shift is +9 hours, so "… 10:00:00" becomes "…
     * 19:00:00". Null input or an unparsable string returns null.
     */
    public static synchronized String transTime(String dateStr, int direction) {
        if (dateStr == null)
            return null;
        try {
            GregorianCalendar gc = new GregorianCalendar();
            // dateFormat is one shared SimpleDateFormat, which is not thread-safe, so calls take
            // turns (the method is synchronized).
            gc.setTime(dateFormat.parse(dateStr));
            // Offsets are read after setTime, so DST reflects the parsed moment; the integer
            // division drops partial hours, so a +5:30 zone counts as 5.
            int offsetHours = (gc.get(Calendar.ZONE_OFFSET) + gc
                    .get(Calendar.DST_OFFSET)) / (60 * 60 * 1000);
            gc.add(Calendar.HOUR_OF_DAY, (offsetHours + 7) * direction);
            Date d = gc.getTime();
            return dateFormat.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Applies the same hour shift as transTime to a millisecond instant and returns the calendar
     * instead of a string.
     */
    public static Calendar transTimeInMillis(long timeInMillis, int direction) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(timeInMillis);
        int offsetHours = (gc.get(Calendar.ZONE_OFFSET) + gc
                .get(Calendar.DST_OFFSET)) / (60 * 60 * 1000);
        gc.add(Calendar.HOUR_OF_DAY, (offsetHours + 7) * direction);
        return gc;
    }

    // Convert date time to timezone -7
    public static String convertTimeZoneToMinus7(long timeInMillis) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(timeInMillis);
        int offsetHours = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / (60 * 60 * 1000);
        // The shift is always negative, whatever direction a caller wants. On a UTC+7 device it
        // subtracts 14 hours, so the formatted wall time reads as UTC−7 in any whole-hour zone.
        calendar.add(Calendar.HOUR_OF_DAY, -1 * (offsetHours + 7));

        // This uses a slash pattern, unlike the dash pattern of dateFormat.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(calendar.getTime());
    }

    /**
     * The calendar starts from the current time, so the millisecond field keeps its current value.
     * MONTH is 0-based, and out-of-range values roll over because a default calendar is lenient.
     */
    public static Calendar getCalendar(int year, int month, int day, int hour,
                                       int minute, int second) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        return calendar;
    }

    public static String getTimeString(String format, Calendar calendar) {
        // A new formatter for each call means no shared state and no locking.
        return new SimpleDateFormat(format)
                .format(calendar.getTime());
    }

    /**
     * Direction factors for the direction argument of transTime and transTimeInMillis.
     */
    public static final int LocalToServer = -1;
    public static final int ServerToLocal = 1;
    /**
     * On interrupt the sleep ends early, and the interrupt flag is set again so callers can still
     * detect it.
     */
    public static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Writes e's trace, then each cause's own trace in turn, from the nearest cause to the
     * deepest.
     */
    public static String getStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        e.printStackTrace(pw);
        Throwable cause = e.getCause();

        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }

        // Closing the writer flushes it into sw before the text is read.
        pw.close();
        return sw.toString();
    }

    /**
     * 将字符串数组里所有字符相连为一个字符串
     *
     * @return String 如果传入的字符串数组为null或者length=0，将返回一个长度为0的字符串
     */
    public static String concatStringArray(String[] values) {
        StringBuffer buffer = new StringBuffer();
        if (values != null && values.length > 0) {
            for (int i = 0; i < values.length; i++) {
                // A null element is appended as the text "null".
                buffer.append(values[i]);
            }
        }

        return buffer.toString();
    }

    /**
     * 判断一个字符是否是中文
     *
     * @return boolean
     */
    public static boolean isChinese(char c) {
        // Besides ideographs, this accepts CJK punctuation, fullwidth and halfwidth forms, and
        // general punctuation, so fullwidth Latin letters also return true.
        UnicodeBlock ub = UnicodeBlock.of(c);
        if (ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || ub == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == UnicodeBlock.GENERAL_PUNCTUATION) {
            return true;
        }
        return false;
    }

    /**
     * ArrayList转换为Array
     */
    public static long[] ArrayListToArray(ArrayList<Long> list) {
        // list must not be null, and a null element makes the unboxing below throw
        // NullPointerException.
        list.trimToSize();
        Long[] arr = list.toArray(new Long[list.size()]);
        long[] ret = new long[arr.length];
        for (int i = 0; i < ret.length; i++)
            ret[i] = arr[i];
        return ret;
    }

    // 返回字符串数组中最长的字符串
    public static String getMaxLengthString(String[] ss) {
        // Starting from "" means an empty array returns "" and a tie keeps the earlier string; a
        // null array or element throws.
        String s = "";
        for (int i = 0; i < ss.length; i++) {
            if (ss[i].length() > s.length()) {
                s = ss[i];
            }
        }
        return s;
    }
}
