/*
 * Turns epoch-millisecond times and Date values into display strings and back, and computes an age
 * in whole years. All formatting goes through five SimpleDateFormat instances that every call
 * shares, built with the default locale. format and formatChat first read the current year, day
 * and time from a Calendar, then reuse that same Calendar for the given time, so the current
 * values must be read before its time is set. formatChat adds relative "minutes ago" or "hours
 * ago" text from the application's string resources.
 */
package com.solrorel.vshow.util

import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateFormatUtil {
    private val formatyyyyMMdd = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val formatyyyyMMddHHmm = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    private val formatMMddHHmm = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
    private val formatHHmm = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val formatmmss = SimpleDateFormat("mm:ss", Locale.getDefault())

    fun format(time: Long): String {
        val nowCal = Calendar.getInstance()
        val nowYear = nowCal.get(Calendar.YEAR)
        val nowDay = nowCal.get(Calendar.DAY_OF_YEAR)

        val beforeDate = Date(time)
        nowCal.time = beforeDate
        // A different calendar year shows only the date, another day of the same year shows month,
        // day and time, and a time from today shows only hours and minutes.
        if (nowYear != nowCal.get(Calendar.YEAR)) {
            return formatyyyyMMdd.format(nowCal.time)
        } else {
            if (nowDay != nowCal.get(Calendar.DAY_OF_YEAR)) {
                return formatMMddHHmm.format(nowCal.time)
            } else {
                return formatHHmm.format(nowCal.time)
            }
        }
    }

    fun formatmmss(time: Long): String {
        val nowCal = Calendar.getInstance()
        val beforeDate = Date(time)
        nowCal.time = beforeDate
        // Only the minute and second fields of the time are shown; any hours are dropped.
        return formatmmss.format(nowCal.time)
    }

    fun formatyyyyMMdd(time: Long): String {
        val nowCal = Calendar.getInstance()
        val beforeDate = Date(time)
        nowCal.time = beforeDate
        return formatyyyyMMdd.format(nowCal.time)
    }


    fun formatyyyyMMdd(date: Date?): String {
        if (date == null) {
            return ""
        }
        return formatyyyyMMdd.format(date)
    }

    fun formatyyyyMMddHHmm(date: Date?): String {
        if (date == null) {
            return ""
        }
        return formatyyyyMMddHHmm.format(date)
    }

    /**
     * "yyyy-MM-dd / MM-dd HH:mm / HH:mm / 1分钟前 / x分钟前 / x小时前"
     */
    fun formatChat(time: Long): String {

        val nowCal = Calendar.getInstance()
        val nowYear = nowCal.get(Calendar.YEAR)
        val nowDay = nowCal.get(Calendar.DAY_OF_YEAR)
        // These hold the current hour and minute, read before nowCal is moved to the given time.
        val beforeHour = nowCal.get(Calendar.HOUR_OF_DAY)
        val beforeMinute = nowCal.get(Calendar.MINUTE)

        val beforeDate = Date(time)
        nowCal.time = beforeDate
        if (nowYear != nowCal.get(Calendar.YEAR)) {
            return formatyyyyMMdd.format(nowCal.time)
        } else if (nowDay != nowCal.get(Calendar.DAY_OF_YEAR)) {
            return formatMMddHHmm.format(nowCal.time)
        } else if (beforeHour != nowCal.get(Calendar.HOUR_OF_DAY)) {
            // When the hours differ by one and the current minute is smaller, the gap is under an
            // hour: now 10:05 against 09:50 gives 5 - 50 + 60 = 15 minutes ago. Otherwise the hour
            // difference is shown, so 10:30 against 09:10 gives 1 followed by the hours-ago text.
            return if (beforeHour - nowCal.get(Calendar.HOUR_OF_DAY) == 1 && beforeMinute - nowCal.get(Calendar.MINUTE) < 0) {
                // less than an hour ago, across an hour boundary
                val differentMinute = beforeMinute - nowCal.get(Calendar.MINUTE) + 60
                "${if (differentMinute > 0) differentMinute.toString() else "1"}${VShowApplication.instance.getString(R.string.minutes_ago)}"
            } else {
                "${beforeHour - nowCal.get(Calendar.HOUR_OF_DAY)}${VShowApplication.instance.getString(R.string.hours_ago)}"
            }
        } else if (beforeMinute != nowCal.get(Calendar.MINUTE)) {
            // Within the same hour, 10:30 against 10:28 gives 2; a difference of zero or less is
            // shown as 1.
            val differentMinute = beforeMinute - nowCal.get(Calendar.MINUTE)
            return "${if (differentMinute > 0) differentMinute.toString() else "1"}${VShowApplication.instance.getString(R.string.minutes_ago)}"
        } else {
            // The same minute of the same hour shows just the clock time.
            return formatHHmm.format(nowCal.time)
        }
    }

    fun string2Date(serverTime: String, format: String?): Date? {
        // A null or empty pattern falls back to "yyyy-MM-dd HH:mm:ss"; text that fails to parse is
        // logged and null is returned.
        val formatNot: String = if (format == null || format.isEmpty()) {
            "yyyy-MM-dd HH:mm:ss"
        } else {
            format
        }
        val sdf = SimpleDateFormat(formatNot, Locale.getDefault())
        var date: Date? = null
        try {
            date = sdf.parse(serverTime)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return date
    }


    fun getAge(birthDay: Date?): Int {
        if (birthDay == null) {
            return 0
        }
        val cal = Calendar.getInstance()
        // Throws if the birth date is later than the present moment; a null date returns 0 before
        // this check.
        if (cal.before(birthDay)) {
            throw IllegalArgumentException("The birthDay is before Now.It's unbelievable!")
        }
        val yearNow = cal.get(Calendar.YEAR)
        val monthNow = cal.get(Calendar.MONTH)
        val dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH)
        cal.time = birthDay
        val yearBirth = cal.get(Calendar.YEAR)
        val monthBirth = cal.get(Calendar.MONTH)
        val dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH)
        // Starts from the year difference and subtracts one if the birthday has not yet come this
        // year, comparing zero-based months and then days: with a year difference of 30 and the
        // birth month still ahead, the result is 29, and within the birth month it drops only when
        // today's day is earlier.
        var age = yearNow - yearBirth
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth) {
                    age--
                }
            } else {
                age--
            }
        }
        return age
    }
}
