/*
 * Supplies the current time, today's calendar fields, a same-day check, minutes until a time of
 * day and a localized duration label. Most getters share one cached Calendar in the default time
 * zone and reset it on each call. A Calendar obtained from calendar or todayCalendar can therefore
 * change under a caller after any later call. When fixedDate is set, now, nowCalendar and
 * nowMillis return that instant instead of the clock.
 */
package com.lormevo.android.widgets.util

import android.content.Context
import android.text.TextUtils
import android.text.format.Time
import com.lormevo.android.widgets.R
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

object TimeUtils {

    /**
     * first day of week.
     */
    private var weekStartDay = 6

    /**
     * Day cutoff minutes. Default is 240 (0400)
     */
    private var dayCutoffMinutes = 240

    /**
     * Created on the first use of calendar and returned by reference from then on.
     */
    private var cachedCalendar: Calendar? = null

    private var fixedDate: Date? = null

    /**
     * Get the [Date] object of "now".
     *
     * @return  Returns a `Date` object containing "now", in the user's time zone.
     */
    val now: Date
        get() {
            // Without a fixed date, builds a Time in the cached calendar's zone, sets it to the
            // current moment and converts it to epoch milliseconds.
            if (fixedDate == null) {
                val cal = calendar
                val tzone: String = cal.timeZone.id
                val nowTime = Time(tzone)
                nowTime.setToNow()
                val nowMillis = nowTime.toMillis(false)
                return Date(nowMillis)
            }
            return fixedDate!!
        }

    val nowMillis: Long
        get() = nowCalendar.timeInMillis

    val nowCalendar: Calendar
        get() {
            // Unlike calendar, this builds a new Calendar on every call, so callers may change it
            // freely.
            val nowCal = Calendar.getInstance(TimeZone.getDefault())
            if (fixedDate != null) {
                nowCal.timeInMillis = fixedDate!!.time
            }
            return nowCal
        }

    val todayCalendar: Calendar
        get() {
            val cal = calendar
            cal.time = now
            return cal
        }

    val currentYear: Int
        get() = todayCalendar.get(Calendar.YEAR)

    val currentMonth: Int
        get() = todayCalendar.get(Calendar.MONTH)

    val calendar: Calendar
        get() {
            var cal = cachedCalendar
            if(cal == null) {
                cal = Calendar.getInstance(TimeZone.getDefault())
                cachedCalendar = cal
            }
            return cal
        }

    fun isSameDay(date: Date): Boolean {

        // calendar returns the same object both times, so today's day, month and year must be read
        // before cal.time is overwritten with the given date.
        val now = calendar
        now.timeInMillis = nowMillis
        val today = now[Calendar.DAY_OF_MONTH]
        val currentMonth = now[Calendar.MONTH]
        val currentYear = now[Calendar.YEAR]

        val cal = calendar
        cal.time = date
        val day = cal[Calendar.DAY_OF_MONTH]
        val month = cal[Calendar.MONTH]
        val year = cal[Calendar.YEAR]

        return today == day && currentMonth == month && currentYear == year
    }

    /**
     * @return Minutes from now until the given minute of the day.
     */
    fun minutesUntil(minute: Int): Int {
        val todayCal = todayCalendar
        // Example in the daytime branch: at 10:00, currentMinutes is 600, so minutesUntil(900)
        // returns 300. At or before the cutoff (04:00 included), 1440 is added to currentMinutes
        // before subtracting.
        val currentMinutes = todayCal[Calendar.HOUR_OF_DAY] * 60 + todayCal[Calendar.MINUTE]
        val minutesUntil = if (currentMinutes <= dayCutoffMinutes) {
            //if during the night, always add a day (1440)
            minute - (currentMinutes + 1440)
        } else {
            minute - currentMinutes
        }

        return minutesUntil
    }

    fun getDayCutoffMinutes(): Int {
        return dayCutoffMinutes
    }

    /**
     * Format duration in minutes.
     * e.g. 60 min - > 1 hour.
     *
     * @param ctx          Context
     * @param minutesTotal minutesTotal just the number, no hour or min
     * @param compact      If true, the short unit labels are used
     * @return the formatted duration
     */
    fun formatDuration(ctx: Context, minutesTotal: Int, compact: Boolean): CharSequence {

        val formatted: CharSequence

        // Under an hour, only minutes are shown; for example, 45 gives "45" plus the minute label.
        // Negative input also lands here.
        if (minutesTotal < 60) {

            val minuteText: String
            // Compact mode uses one short label whatever the count, while the plural resource
            // picks its form from the number.
            if (compact) {
                minuteText = ctx.getString(R.string.misc_time_minute_short)
            } else {
                minuteText = ctx.resources.getQuantityString(R.plurals.misc_time_minute, minutesTotal,
                        minutesTotal)
            }
            formatted = TextUtils.concat(minutesTotal.toString(), " ", minuteText)
        } else {
            // Example: 125 splits into 2 hours and 5 minutes, while 120 gives 0 minutes and shows
            // only the hour part.
            val hours = minutesTotal / 60
            val minutes = minutesTotal % 60

            val hoursText: String
            if (compact) {
                hoursText = ctx.getString(R.string.misc_time_hour_short)
            } else {
                hoursText = ctx.resources.getQuantityString(R.plurals.misc_time_hour, hours, hours)
            }

            if (minutes % 60 == 0) {
                //no minutes
                formatted = TextUtils.concat(hours.toString(), " ", hoursText)
            } else {
                val minuteText: String
                if (compact) {
                    minuteText = ctx.getString(R.string.misc_time_minute_short)
                } else {
                    minuteText = ctx.resources.getQuantityString(R.plurals.misc_time_minute, minutes,
                            minutes)
                }
                formatted = TextUtils.concat(hours.toString(), " ", hoursText, " ", minutes.toString(),
                        " ", minuteText)
            }
        }
        return formatted
    }
}
