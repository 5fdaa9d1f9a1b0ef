/*
 * Turns raw numbers into display strings: clock times, short dates, readable time spans, byte and
 * bit-rate sizes, stack traces and padding. The class keeps static state that its methods share.
 * One Calendar and one NumberFormat are created on first use and reused, and each call
 * reconfigures them. A set of unit labels is filled lazily from a persisted style setting.
 * timeSpan loads the labels on its first call, and setTimeSpanFormat changes the style and reloads
 * them. The size and rate formatters all scale by getBase.
 */
package com.rallerix.library;

import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Calendar;

public class FormatUtils
{
    /**
     * Time span unit styles, stored under the "TimeSpanFormat" key and matched in loadUnits.
     */
    public static final int STYLE_SHORT = 0;
    public static final int STYLE_LONG = 1;
    public static final int STYLE_SPACED = 2;

    private static Calendar calendar = null;
    private static NumberFormat numberFormat = null;
    private static Integer timeSpanFormat = FormatUtils.STYLE_SHORT;
    /**
     * Singular and plural unit labels used by timeSpan; an empty dayUnit marks them as not yet
     * loaded.
     */
    private static String dayUnit = "";
    private static String hourUnit = "";
    private static String minuteUnit = "";
    private static String secondUnit = "";
    private static String daysUnit = "";
    private static String hoursUnit = "";
    private static String minutesUnit = "";
    private static String secondsUnit = "";

    public static String clockTime(Long milliseconds)
    {
        return FormatUtils.clockTime(milliseconds, true);
    }

    /**
     * Formats the hour of day, minutes and seconds of the instant, using the Calendar's default
     * time zone; minutes and seconds are padded to two digits.
     */
    public static String clockTime(Long milliseconds, Boolean includeMilliseconds)
    {
        String minutes;
        String result;
        String seconds;

        // Zero returns "0:00:00" even when milliseconds are requested.
        if (milliseconds == 0)
        {
            result = "0:00:00";
        }
        else
        {
            if (FormatUtils.calendar == null)
            {
                FormatUtils.calendar = Calendar.getInstance();
            }

            FormatUtils.calendar.setTimeInMillis(milliseconds);
            minutes = Integer.toString(FormatUtils.calendar.get(Calendar.MINUTE));
            seconds = Integer.toString(FormatUtils.calendar.get(Calendar.SECOND));

            // Adding 1000 and dropping the first digit pads milliseconds to three digits, e.g. 7
            // becomes "1007" and then "007".
            result = Integer.toString(FormatUtils.calendar.get(Calendar.HOUR_OF_DAY)) + ":" + (minutes.length() < 2 ? "0" : "") + minutes + ":" + (seconds.length() < 2 ? "0" : "") + seconds + (includeMilliseconds ? "." + Integer.toString(1000 + FormatUtils.calendar.get(Calendar.MILLISECOND)).substring(1) : "");
        }

        return result;
    }

    /**
     * Returns month/day, and with the flag appends "/" and the year string from its third
     * character on.
     */
    public static String date(Long milliseconds, Boolean includeSeconds)
    {
        String result;

        if (milliseconds == 0)
        {
            result = "0/0" + (includeSeconds ? "/00" : "");
        }
        else
        {
            if (FormatUtils.calendar == null)
            {
                FormatUtils.calendar = Calendar.getInstance();
            }

            FormatUtils.calendar.setTimeInMillis(milliseconds);
            // Calendar.MONTH counts from zero, hence the +1.
            result = Integer.toString(FormatUtils.calendar.get(Calendar.MONTH) + 1) + "/" + Integer.toString(FormatUtils.calendar.get(Calendar.DAY_OF_MONTH)) + (includeSeconds ? "/" + Integer.toString(FormatUtils.calendar.get(Calendar.YEAR)).substring(2) : "");
        }

        return result;
    }

    public static String dateTime(Long milliseconds)
    {
        return FormatUtils.dateTime(milliseconds, true);
    }

    /**
     * Joins date with the year part and clockTime with a space, so both share the same Calendar.
     */
    public static String dateTime(Long milliseconds, Boolean includeMilliseconds)
    {
        String result;

        if (milliseconds == 0)
        {
            result = "0/0/00 0:00:00";
        }
        else
        {
            result = FormatUtils.date(milliseconds, true) + " " + FormatUtils.clockTime(milliseconds, includeMilliseconds);
        }

        return result;
    }

    public static String timeSpan(Long milliseconds)
    {
        return FormatUtils.timeSpan(milliseconds, true);
    }

    /**
     * Splits the duration into days, hours, minutes and seconds, writing only the nonzero larger
     * units, each followed by a space. Example: 90061500 ms gives 90061 s and 0.5 leftover, then 1
     * day, 3661 s, 1 hour, 61 s, 1 minute, 1 s, so STYLE_SHORT yields "1d 1h 1m 1.5s".
     */
    public static String timeSpan(Long milliseconds, Boolean includeMilliseconds)
    {
        // Loads the labels on first use; if they stay empty, loading is retried on the next call.
        if (FormatUtils.dayUnit.length() == 0)
        {
            FormatUtils.loadUnits();
        }

        String result = "";
        Long totalSeconds = milliseconds / 1000;
        // The fractional second is kept as a double between 0 and below 1 for appending after the
        // whole seconds.
        Double milli = ((double)milliseconds - (totalSeconds * 1000)) / 1000;
        Long seconds = totalSeconds;
        Long minutes = 0L;
        Long hours = 0L;
        Long days = 0L;

        if (totalSeconds >= 86400)
        {
            days = totalSeconds / 86400;
            seconds = seconds - (days * 86400);
        }
        if (seconds >= 3600)
        {
            hours = seconds / 3600;
            seconds = seconds - (hours * 3600);
        }
        if (seconds >= 60)
        {
            minutes = seconds / 60;
            seconds = seconds - (minutes * 60);
        }

        result += ((days > 0) ? days.toString() + (days > 1 ? daysUnit : dayUnit) + " " : "") + ((hours > 0) ? hours.toString() + (hours > 1 ? hoursUnit : hourUnit) + " ": "") + ((minutes > 0) ? minutes.toString() + (minutes > 1 ? minutesUnit : minuteUnit) + " " : "");
        // Seconds are left out only when a larger unit was written and nothing remains
        result += (((result.length() == 0 || seconds > 0) || (includeMilliseconds && milli > 0)) ? seconds.toString() + (includeMilliseconds && milli > 0 ? milli.toString().replace("0.", ".") : "") + ((seconds == 1 && !(includeMilliseconds && milli > 0)) ? secondUnit : secondsUnit) : "");

        // trim removes the trailing space left by the last larger unit.
        return result.trim();
    }

    /**
     * Stores the style first, then persists it before loadUnits, because loadUnits reads the value
     * back from the persisted store.
     */
    public static void setTimeSpanFormat(Integer format)
    {
        try
        {
            FormatUtils.timeSpanFormat = format;
            BxManager.getInstance().getPersists().putInt("TimeSpanFormat", FormatUtils.timeSpanFormat);
            BxManager.getInstance().getPersists().beginBatch();
            FormatUtils.loadUnits();
        }
        catch(Exception ex)
        {
            Log2.error(ex);
        }
    }

    private static void loadUnits()
    {
        try
        {
            // The persisted value wins over the field, which serves only as the default; an
            // unmatched value leaves the labels unchanged.
            FormatUtils.timeSpanFormat = BxManager.getInstance().getPersists().getInt("TimeSpanFormat", FormatUtils.timeSpanFormat);

            if (FormatUtils.timeSpanFormat == FormatUtils.STYLE_SHORT)
            {
                FormatUtils.dayUnit = "d";
                FormatUtils.hourUnit = "h";
                FormatUtils.minuteUnit = "m";
                FormatUtils.secondUnit = "s";
                FormatUtils.daysUnit = "d";
                FormatUtils.hoursUnit = "h";
                FormatUtils.minutesUnit = "m";
                FormatUtils.secondsUnit = "s";
            }
            else if (FormatUtils.timeSpanFormat == FormatUtils.STYLE_LONG)
            {
                FormatUtils.dayUnit = "day";
                FormatUtils.hourUnit = "hr";
                FormatUtils.minuteUnit = "min";
                FormatUtils.secondUnit = "sec";
                FormatUtils.daysUnit = "days";
                FormatUtils.hoursUnit = "hrs";
                FormatUtils.minutesUnit = "mins";
                FormatUtils.secondsUnit = "secs";
            }
            else if (FormatUtils.timeSpanFormat == FormatUtils.STYLE_SPACED)
            {
                FormatUtils.dayUnit = " day";
                FormatUtils.hourUnit = " hour";
                FormatUtils.minuteUnit = " minute";
                FormatUtils.secondUnit = " second";
                FormatUtils.daysUnit = " days";
                FormatUtils.hoursUnit = " hours";
                FormatUtils.minutesUnit = " minutes";
                FormatUtils.secondsUnit = " seconds";
            }
        }
        catch (Exception ex)
        {
            Log2.error(ex);
        }
    }

    public static String formatBytes(Long num)
    {
        return FormatUtils.formatBytes(num, 0, 1);
    }

    public static String formatBytes(Long num, Integer sigFigs)
    {
        return FormatUtils.formatBytes(num, 0, sigFigs);
    }

    /**
     * Treats num as bytes and divides by the base before choosing a unit, so the smallest unit
     * shown is KB. multiplier scales the value by 10^decimalPlaces. Example: 1500000 with 0 places
     * gives 1500, which is not below 1000, so it prints 1.5 MB with one fraction digit.
     */
    public static String formatBytes(Long num, Integer decimalPlaces, Integer sigFigs)
    {
        String result;

        Float multiplier = (float) Math.pow(10, decimalPlaces);

        if (FormatUtils.numberFormat == null)
        {
            FormatUtils.numberFormat = NumberFormat.getInstance();
        }

        // The fraction digit limit is set on the shared NumberFormat, so every call must set it
        // again before formatting.
        FormatUtils.numberFormat.setMaximumFractionDigits(sigFigs);
        Float kilobytes = (float) FormatUtils.getBase();
        Float megabytes = kilobytes * kilobytes;

        Float size = multiplier * ((float)num / kilobytes);

        if (size < kilobytes)
        {
            result = FormatUtils.numberFormat.format(size) + " KB";
        }
        else if (size < megabytes)
        {
            result = FormatUtils.numberFormat.format(size / kilobytes) + " MB";
        }
        else
        {
            result = FormatUtils.numberFormat.format(size / megabytes) + " GB";
        }

        return result;
    }

    public static String formatMegabytes(Long num)
    {
        return FormatUtils.formatMegabytes(num, 0, 1);
    }

    public static String formatMegabytes(Long num, Integer sigFigs)
    {
        return FormatUtils.formatMegabytes(num, 0, sigFigs);
    }

    /**
     * Same scaling as formatBytes but one unit higher, so num is read as kilobytes. Example: 2500
     * gives 2.5 MB.
     */
    public static String formatMegabytes(Long num, Integer decimalPlaces, Integer sigFigs)
    {
        String result;

        Float multiplier = (float) Math.pow(10, decimalPlaces);

        if (FormatUtils.numberFormat == null)
        {
            FormatUtils.numberFormat = NumberFormat.getInstance();
        }

        FormatUtils.numberFormat.setMaximumFractionDigits(sigFigs);

        // Setting the rounding mode needs API level 9; it stays on the shared NumberFormat, so
        // later formatBytes and formatBitRate calls also round half up.
        if (Build.VERSION.SDK_INT >= 9)
        {
            FormatUtils.numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        }

        Float kilobytes = (float) FormatUtils.getBase();
        Float megabytes = kilobytes * kilobytes;

        Float size = multiplier * ((float) num / kilobytes);

        if (size < kilobytes)
        {
            result = FormatUtils.numberFormat.format(size) + " MB";
        }
        else if (size < megabytes)
        {
            result = FormatUtils.numberFormat.format(size / kilobytes) + " GB";
        }
        else
        {
            result = FormatUtils.numberFormat.format(size / megabytes) + " TB";
        }

        return result;
    }

    public static String formatBitRate(Long num)
    {
        return FormatUtils.formatBitRate(num, 1);
    }

    /**
     * Multiplies by 8 to turn bytes into bits before scaling. Example: 250000 becomes 2000000
     * bits; divided by 1000 that is 2000, which is not below 1000, so it prints 2 Mbps.
     */
    public static String formatBitRate(Long num, Integer decimalPlaces)
    {
        String result;
        num *= 8;

        if (FormatUtils.numberFormat == null)
        {
            FormatUtils.numberFormat = NumberFormat.getInstance();
        }

        FormatUtils.numberFormat.setMaximumFractionDigits(decimalPlaces);

        // Values under the base print as whole bits per second without scaling.
        if (num < FormatUtils.getBase())
        {
            result = FormatUtils.numberFormat.format(num) + " bps";
        }
        else
        {
            Float kilo = (float) FormatUtils.getBase();
            Float mega = kilo * kilo;

            Float size = ((float)num / kilo);

            if (size < kilo)
            {
                result = FormatUtils.numberFormat.format(size) + " Kbps";
            }
            else if (size < mega)
            {
                result = FormatUtils.numberFormat.format(size / kilo) + " Mbps";
            }
            else
            {
                result = FormatUtils.numberFormat.format(size / mega) + " Gbps";
            }
        }

        return result;
    }

    /**
     * Decimal base of 1000 shared by all size and rate formatters, so KB, MB and GB here are
     * powers of 1000.
     */
    public static Long getBase()
    {
        return 1000L;
    }

    /**
     * Prints the throwable's stack trace into an in-memory writer; any exception while doing so
     * returns a fixed message instead.
     */
    public static String stackTraceToString(Throwable ex)
    {
        String result;

        try
        {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            result = sw.toString();
        }
        catch (Exception ignored)
        {
            result = "Unable to get stack trace";
        }

        return result;
    }

    public static String stringOf(Boolean b)
    {
        return b.toString();
    }

    public static String stringOf(Integer i)
    {
        return i.toString();
    }

    public static String stringOf(Long l)
    {
        return l.toString();
    }

    public static String stringOf(Float f)
    {
        return f.toString();
    }

    public static String stringOf(Double d)
    {
        return d.toString();
    }

    /**
     * Builds a format pattern such as "%.2f" for 2 places; it formats with the default locale.
     */
    public static String formatDecimal(Double d, Integer places)
    {
        return String.format("%." + places.toString() + "f", d);
    }

    public static Double toDouble(Integer val)
    {
        return Double.valueOf(val);
    }

    public static Double toDouble(Long val)
    {
        return Double.valueOf(val);
    }

    public static Double toDouble(Float val)
    {
        return Double.valueOf(val);
    }

    public static Double toDouble(Double val)
    {
        return val.doubleValue();
    }

    /**
     * Appends one space per count; zero or a negative count returns an empty string.
     */
    public static String spaces(Integer num)
    {
        String result = "";
        for (Integer i = 0; i < num; i++)
            result += " ";

        return result;
    }
}
