package com.dornelia.xbycz.util

import java.util.Calendar

object TimeUtils {

    /**
     * DAY_OF_WEEK runs 1 (Sunday) to 7; this gives Course's weekday, 1 for Monday through 7 for Sunday.
     */
    fun getTodayWeekday() = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1

    /**
     * Milliseconds of today at the given "HH:mm" time.
     */
    fun getMillisOfTime(time: String): Long {
        val ca = Calendar.getInstance()
        // Expects "HH:mm"; "08:30" gives today at 08:30:00.000. A missing colon or non-numeric
        // part throws.
        val timeArray = time.split(":")
        ca.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeArray[0]))
        ca.set(Calendar.MINUTE, Integer.parseInt(timeArray[1]))
        ca.set(Calendar.SECOND, 0)
        ca.set(Calendar.MILLISECOND, 0)

        return ca.timeInMillis

    }

    fun getTomorrowStartMillis():Long {
        val ca:Calendar = Calendar.getInstance()
        // Adding to DAY_OF_MONTH rolls over month and year ends.
        ca.add(Calendar.DAY_OF_MONTH, 1)
        ca.set(Calendar.HOUR_OF_DAY,0)
        ca.set(Calendar.MINUTE,0)
        ca.set(Calendar.SECOND,0)
        ca.set(Calendar.MILLISECOND,0)
        return ca.timeInMillis
    }
}
