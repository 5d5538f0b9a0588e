/*
 * Opens the settings screens and drives their preferences in code. The tests check summaries,
 * stored values and side effects: stopping MainService, the do-not-disturb access flow, the rating
 * and sharing intents, and deleting weekend courses when weekends are hidden. fragment() builds
 * the activity and returns the fragment in settingsFrameLayout, cast to the type the caller asks
 * for. stoppedMainService() takes the next recorded service stop off the queue and checks that it
 * was MainService.
 */
package com.dornelia.xbycz

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.NumberPicker
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.dornelia.xbycz.activities.DIVActivity
import com.dornelia.xbycz.activities.SettingsActivity
import com.dornelia.xbycz.activities.SettingsFragment
import com.dornelia.xbycz.db.Course
import com.dornelia.xbycz.services.MainService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.litepal.extension.findAll
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun <T : PreferenceFragmentCompat> fragment(activity: Class<out androidx.fragment.app.FragmentActivity>) =
            Robolectric.buildActivity(activity).setup().get().supportFragmentManager.findFragmentById(R.id.settingsFrameLayout) as T

    private fun PreferenceFragmentCompat.pref(key: String) = findPreference<Preference>(key)!!

    /**
     * Each call consumes one stop, so consecutive checks see successive stops.
     */
    private fun stoppedMainService() = shadowOf(app).nextStoppedService?.component?.className == MainService::class.java.name

    @Test
    fun summariesFollowTheStoredValuesAndChangesStopMainService() {
        prefs.edit().putInt("key_current_week", 4).putString("key_campus", "yan").commit()
        val settings = fragment<SettingsFragment>(SettingsActivity::class.java)
        // The remind value is unset, so "30分钟" comes from the default. Week 4 and "yan" are turned
        // into their display texts.
        assertEquals(listOf("30分钟", "第 4 周", "延安路校区"),
                listOf("key_remind", "key_current_week", "key_campus").map { settings.pref(it).summary.toString() })

        (settings.pref("key_remind") as ListPreference).value = "0"
        // Value "0" shows as off, and changing the reminder stops MainService.
        assertEquals("关", settings.pref("key_remind").summary)
        assertTrue(stoppedMainService())
        (settings.pref("key_campus") as ListPreference).value = "song"
        assertEquals("松江校区", settings.pref("key_campus").summary)

        // The click opens a dialog whose view is a NumberPicker. The positive button stores the
        // picked week and updates the summary.
        settings.pref("key_current_week").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as NumberPicker).value = 6
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(6, prefs.getInt("key_current_week", 0))
        assertEquals("第 6 周", settings.pref("key_current_week").summary)
        assertTrue(stoppedMainService())
    }

    @Test
    fun mutingAsksForDoNotDisturbAccessAndFollowsTheResult() {
        val settings = fragment<SettingsFragment>(SettingsActivity::class.java)
        val mute = settings.pref("key_mute_on_class") as SwitchPreference
        // Without access, turning muting on opens a prompt. Declining it leaves both the switch
        // and the stored value off.
        mute.isChecked = true
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("使用上课静音功能需要勿扰权限", shadowOf(prompt).title)
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(mute.isChecked || prefs.getBoolean("key_mute_on_class", true))

        // Request code 1 re-checks access whatever the result code. It toasts failure while access
        // is missing; once access is granted it toasts success and turns muting on.
        settings.onActivityResult(1, 0, null)
        assertEquals("获取勿扰权限失败！请重试...", ShadowToast.getTextOfLatestToast())
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        settings.onActivityResult(1, 0, null)
        assertEquals("权限获取成功！", ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.getBoolean("key_mute_on_class", false))

        // with access already granted, turning muting on stops MainService at once
        prefs.edit().putBoolean("key_mute_on_class", false).commit()
        // Drains earlier stops so the next assertion sees only the stop caused by the switch
        // below.
        while (shadowOf(app).nextStoppedService != null) Unit
        mute.isChecked = true
        assertTrue(stoppedMainService())
    }

    @Test
    fun ratingWithoutAMarketToastsAndSharingSendsTheApk() {
        val settings = fragment<SettingsFragment>(SettingsActivity::class.java)
        // With activity checking on, starting an intent that nothing resolves throws, so the
        // rating path falls back to its toast.
        shadowOf(app).checkActivities(true)
        settings.pref("key_give_a_comment").performClick()
        assertEquals("您的手机没有安装Android应用市场", ShadowToast.getTextOfLatestToast())

        shadowOf(app).checkActivities(false)
        settings.pref("key_share_apk").performClick()
        val share = shadowOf(settings.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared file goes out as a content URI from the app's FileProvider authority.
        assertEquals("com.dornelia.xbycz.myFileProvider", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
    }

    @Test
    fun hidingWeekendsDeletesWeekendCourses() {
        saved(Course("周二课", weekday = 2))
        saved(Course("周六课", weekday = 6))
        val div = fragment<PreferenceFragmentCompat>(DIVActivity::class.java)
        val weekends = div.pref("key_is_show_weekends") as SwitchPreference
        // Showing weekends deletes nothing; hiding them removes the Saturday course and keeps the
        // weekday one.
        weekends.isChecked = true
        assertEquals(2, LitePal.findAll<Course>().size)
        weekends.isChecked = false
        assertEquals(listOf("周二课"), LitePal.findAll<Course>().map { it.name })
        assertTrue(div.pref("key_should_show_grid").let { it is SwitchPreference && it.isChecked })
    }
}
