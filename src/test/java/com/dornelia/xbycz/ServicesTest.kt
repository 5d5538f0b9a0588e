/*
 * Runs the app's services directly and checks what they leave behind: scheduled alarms, the stored
 * current week, the ringer mode and notifications. morningOf sets the default time zone so the
 * local clock falls on a chosen weekday morning, making day-dependent code repeatable, and
 * restoreZone puts the original zone back after each test. run() creates a service and delivers
 * one start command.
 */
package com.dornelia.xbycz

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioManager
import com.dornelia.xbycz.db.Course
import com.dornelia.xbycz.services.MainService
import com.dornelia.xbycz.services.MuteService
import com.dornelia.xbycz.services.RecoverService
import com.dornelia.xbycz.services.RemindService
import com.dornelia.xbycz.util.TimeUtils
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Puts the local clock at 06:00 on the given day of the week by choosing the time zone. */
    private fun morningOf(day: Int) {
        val now = System.currentTimeMillis()
        // Sets the target weekday and hour in UTC within the current week; minutes and seconds
        // stay those of now. The difference from now, used as the zone's raw offset, moves local
        // time onto that moment. Offsets stay within about a week, which fits in an Int.
        val monday = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            timeInMillis = now
            set(Calendar.DAY_OF_WEEK, day)
            set(Calendar.HOUR_OF_DAY, 6)
        }
        TimeZone.setDefault(SimpleTimeZone((monday.timeInMillis - now).toInt(), "test"))
    }

    private fun <T : Service> run(service: Class<T>, intent: Intent? = null) =
            Robolectric.buildService(service, intent).create().startCommand(0, 1).get()

    @Test
    fun dayScheduleAdvancesTheWeekAndSetsTodaysAlarms() {
        morningOf(Calendar.MONDAY)
        // Yan campus, muting on, a reminder 30 minutes ahead, week 3, and a last run two days
        // back. MainService then moves the week to 4. Only 高数 yields alarms: 物理 is odd-week only
        // and 线代 is on another day. Its sections 1-2 give mute at 8:00, recover at 9:40 and the
        // reminder at 7:30.
        prefs.edit().putString("key_campus", "yan").putBoolean("key_mute_on_class", true).putString("key_remind", "30")
                .putInt("key_current_week", 3).putLong("key_old_time", System.currentTimeMillis() - 2 * 24 * 3600 * 1000).commit()
        saved(Course("高数", "A101", weekday = 1, timeBegin = 1, timeEnd = 2))
        saved(Course("物理", weekday = 1, weekType = Course.ODD))
        saved(Course("线代", weekday = 2))
        run(MainService::class.java)
        assertEquals(4, prefs.getInt("key_current_week", 0))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
                .associate { shadowOf(it.operation).savedIntent.component!!.className to it.triggerAtTime }
        assertEquals(mapOf(MuteService::class.java.name to TimeUtils.getMillisOfTime("8:00"),
                RecoverService::class.java.name to TimeUtils.getMillisOfTime("9:40"),
                RemindService::class.java.name to TimeUtils.getMillisOfTime("7:30")), alarms - MainService::class.java.name)
        // The two times are computed at different moments, hence the one-second tolerance.
        assertEquals(TimeUtils.getTomorrowStartMillis().toDouble(), alarms.getValue(MainService::class.java.name).toDouble(), 1000.0)
    }

    @Test
    fun sundayIsTheSeventhWeekdayLikeTheCourses() {
        morningOf(Calendar.SUNDAY)
        // The result matches course weekdays, which run 1 for Monday to 7 for Sunday.
        assertEquals(7, TimeUtils.getTodayWeekday())
    }

    @Test
    fun muteSavesTheRingerModeAndRecoverRestoresIt() {
        val audio = app.getSystemService(AudioManager::class.java)
        // Starting from vibrate shows that recover restores the saved mode rather than resetting
        // to normal.
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        run(MuteService::class.java)
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        run(RecoverService::class.java)
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
    }

    @Test
    fun reminderNotifiesTheCourseAndItsClassroom() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The extra holds name, classroom and start time. An empty classroom switches to the text
        // without a place. Both cases post notification id 1024.
        for ((classroom, text) in listOf("A101" to "8:00将在A101上课", "" to "8:00就要上课了")) {
            run(RemindService::class.java, Intent().putStringArrayListExtra("courseInfo", arrayListOf("高数", classroom, "8:00")))
            val shown = shadowOf(notifications.getNotification(1024))
            assertEquals(listOf("上课提醒 — 高数", text), listOf(shown.contentTitle, shown.contentText))
        }
    }

    @Test
    fun aChangeToTodaysCoursesRestartsTheDaySchedule() {
        val today = TimeUtils.getTodayWeekday()
        // today % 7 + 1 is the next weekday in 1..7, with 7 wrapping to 1. Saving it starts
        // nothing. Saving and then deleting a course for today starts MainService twice, so two
        // starts are read off.
        saved(Course("别天", weekday = today % 7 + 1))
        assertEquals(null, shadowOf(app).nextStartedService)
        saved(Course("今天", weekday = today)).delete()
        idle()
        assertEquals(MainService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(MainService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
