/*
 * Checks with Robolectric that the splash screen ignores the back key and stays open, then, after
 * a real pause, starts MainActivity and finishes itself.
 */
package com.dornelia.xbycz

import com.dornelia.xbycz.activities.MainActivity
import com.dornelia.xbycz.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun splashHandsOverToMainAfterItsDelay() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Back must neither finish the splash nor start anything early; the two assertions after
        // it check both.
        splash.onBackPressed()
        assertFalse(splash.isFinishing)
        assertEquals(null, shadowOf(splash).nextStartedActivity)
        // No looper idling follows this sleep, so the hand-over is expected once 1.7 s of
        // wall-clock time have passed.
        Thread.sleep(1700)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
