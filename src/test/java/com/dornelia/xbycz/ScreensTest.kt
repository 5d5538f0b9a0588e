/*
 * Checks that the feedback screen loads its fragment, shows an error view when offline and loads
 * again on reload; that the about screen shows the version name and title; and that both homework
 * screens inflate their layouts. form() returns the view of the fragment in feedbackFrame, or null
 * before one is added.
 */
package com.dornelia.xbycz

import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dornelia.xbycz.activities.AboutActivity
import com.dornelia.xbycz.activities.FeedbackActivity
import com.dornelia.xbycz.activities.HomeworkDisplayActivity
import com.dornelia.xbycz.activities.HomeworkEditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private fun FeedbackActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun FeedbackActivity.form() = supportFragmentManager.findFragmentById(R.id.feedbackFrame)?.view

    @Test
    fun feedbackLoadsItsFragmentOrShowsTheErrorViewUntilReloaded() {
        val online = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // The loading view shows right after setup. The fragment is added only once the looper has
        // idled.
        assertEquals(true, online.visible(R.id.onLoading))
        idle()
        assertNotNull(online.form())
        online.finish()

        // With no active network, the activity shows the error view, hides loading and adds no
        // fragment.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        idle()
        assertEquals(listOf(false, true, null), listOf(offline.visible(R.id.onLoading), offline.visible(R.id.onError), offline.form()))
        // Reload switches straight back to loading. The network is still null here, yet the
        // fragment appears after idling.
        offline.findViewById<View>(R.id.reload).performClick()
        assertEquals(listOf(true, false), listOf(offline.visible(R.id.onLoading), offline.visible(R.id.onError)))
        idle()
        assertNotNull(offline.form())
    }

    @Test
    fun aboutShowsTheVersionName() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("版本 1.0", about.findViewById<TextView>(R.id.aboutVersion).text.toString())
        assertEquals("关于", about.findViewById<TextView>(R.id.toolbarTitle).text.toString())
    }

    @Test
    fun homeworkScreensOpenTheirLayouts() {
        val display = Robolectric.buildActivity(HomeworkDisplayActivity::class.java).setup().get()
        assertNotNull(display.findViewById(R.id.recyclerViewToDisplay))
        val edit = Robolectric.buildActivity(HomeworkEditActivity::class.java).setup().get()
        // The edit screen's root content view is a LinearLayout.
        assertTrue(edit.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) is LinearLayout)
    }
}
