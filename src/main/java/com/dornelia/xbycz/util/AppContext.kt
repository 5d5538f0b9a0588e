/*
 * Gives app-wide access to the application context and reads display and campus settings from
 * default shared preferences, each with its own default when unset.
 */
package com.dornelia.xbycz.util

import com.dornelia.xbycz.R
import com.dornelia.xbycz.Xbycz

object AppContext {
    val context get() = Xbycz.context.applicationContext

    val packageName get() = context.packageName

    /**
     * Weekends enabled gives 7 days; otherwise, or when unset, 5.
     */
    fun getDaysPerWeek():Int {
        val isShowWeekends = context.getBooleanPreference(R.string.key_is_show_weekends, false)
        return if (isShowWeekends) {
            7
        } else {
            5
        }
    }

    fun getCampus():String? =
            context.getStringPreference(R.string.key_campus, "song")

    fun shouldShowTime():Boolean =
            context.getBooleanPreference(R.string.key_should_show_time, false)

    fun shouldShowGrid():Boolean =
            context.getBooleanPreference(R.string.key_should_show_grid, true)
}
