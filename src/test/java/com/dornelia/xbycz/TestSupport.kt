package com.dornelia.xbycz

import android.app.Application
import android.content.SharedPreferences
import android.os.Looper
import android.preference.PreferenceManager
import com.dornelia.xbycz.db.Course
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

val prefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(app)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Saves a course the way the app does, and lets its broadcast through. */
fun saved(course: Course) = course.apply { save(); idle() }

/** Waits for work on other threads (AsyncTask, Glide) whose result is posted to the main thread. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        idle()
    }
}
