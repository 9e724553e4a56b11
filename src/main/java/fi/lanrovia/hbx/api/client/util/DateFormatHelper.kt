/*
 * Builds Joda-Time formatters and strings for the app. Clock times follow the device's 12/24-hour
 * setting, dates put the day before the month, and durations come either as period text or as a
 * clock-style count.
 */
package fi.lanrovia.hbx.api.client.util

import android.content.Context
import android.text.format.DateFormat
import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.PeriodFormatterBuilder

/**
 * Date, time and duration formats of the app, following the device's 12/24-hour setting.
 */
object DateFormatHelper {

    /**
     * With the 24-hour setting, 21:05 prints as "21:05"; otherwise it prints as "9:05 PM" in an
     * English locale.
     */
    @JvmStatic
    fun getTimeFormat(context: Context): DateTimeFormatter =
            DateTimeFormat.forPattern(if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a")

    @JvmStatic
    fun getDateFormat(): DateTimeFormatter = DateTimeFormat.forPattern("d.M.yyyy")

    @JvmStatic
    fun getDateTimeFormatter(context: Context): DateTimeFormatter = DateTimeFormat.forPattern("EEE d.M.")

    @JvmStatic
    fun getDateTimeFormatterShort(context: Context): DateTimeFormatter = DateTimeFormat.forPattern("d.M.")

    @JvmStatic
    fun getDateString(context: Context, date: DateTime): String = date.toString(getDateTimeFormatter(context))

    /** For example 90 minutes gives "1 h 30 min". */
    @JvmStatic
    fun getPeriodString(context: Context, period: Period): String {
        val formatter = PeriodFormatterBuilder()
                .appendDays().appendSuffix(" d").appendSeparator(" ")
                .appendHours().appendSuffix(" h").appendSeparator(" ")
                .appendMinutes().appendSuffix(" min")
                .toFormatter()
        // Separators are printed only between fields that appear, so 45 minutes prints "45 min"
        // alone.
        return formatter.print(period.normalizedStandard())
    }

    /** Milliseconds as "h:mm:ss", or "m:ss" under an hour. */
    @JvmStatic
    fun msDurationFormatter(millis: Int): String {
        // Integer division drops the leftover milliseconds: 3,725,400 ms is 3725 s, which gives h
        // 1, m 2 and s 5, and so "1:02:05".
        val seconds = millis / 1000
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%d:%02d", m, s)
    }
}
