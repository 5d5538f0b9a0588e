/*
 * Starts MainActivity with preset preferences and saved courses. It checks the first-run dialog
 * chain, which courses become timetable blocks and where they sit, how resuming applies changed
 * display settings, and the block dialog's edit and delete actions. blocks() treats a child of the
 * timetable's content layout as a course block when its tag is a Course. idle() between clicks
 * runs pending main-looper work so the next dialog or view change exists before it is read.
 */
package com.dornelia.xbycz

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dornelia.xbycz.activities.CourseEditActivity
import com.dornelia.xbycz.activities.MainActivity
import com.dornelia.xbycz.db.Course
import com.dornelia.xbycz.services.MainService
import com.dornelia.xbycz.ui.TimeTableLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jetbrains.anko.dip
import org.litepal.LitePal
import org.litepal.extension.findAll
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog as CompatAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Only children tagged with a Course count, so section labels and grid children are left out.
     */
    private fun blocks(activity: MainActivity) = activity.findViewById<TimeTableLayout>(R.id.timetable).contentLayout
            .let { layout -> (0 until layout.childCount).map { layout.getChildAt(it) }.filter { it.tag is Course } }

    @Test
    fun firstRunAsksCampusThenDndThenBackgroundNotice() {
        val activity = start()
        val campus = ShadowDialog.getLatestDialog() as CompatAlertDialog
        // Item 1 of the campus list stores "yan". The do-not-disturb prompt then follows, and
        // refusing it saves muting as off.
        shadowOf(campus.listView).performItemClick(1)
        idle()
        assertEquals("yan", prefs.getString("key_campus", null))
        val dnd = ShadowDialog.getLatestDialog() as CompatAlertDialog
        assertEquals("使用上课静音功能需要勿扰权限", dnd.findViewById<TextView>(android.R.id.message)!!.text)
        dnd.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(prefs.getBoolean("key_mute_on_class", true))
        // The last notice is a platform AlertDialog, unlike the two AppCompat dialogs before it,
        // so the cast differs.
        val notice = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("后台运行", shadowOf(notice).title)
        assertEquals(MainService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        activity.finish()
    }

    @Test
    fun showsOnlyTheCurrentWeeksCoursesAsBlocks() {
        // In week 3, 高数 (weeks 1-16, continuous) and 物理 (odd weeks 1-15) show. 线代 is limited to
        // even weeks and 体育 starts in week 4, so both stay hidden.
        prefs.edit().putString("key_campus", "song").putInt("key_current_week", 3).commit()
        saved(Course("高数", "A101", "王", 2, 3, 4, 1, 16, Course.CONTINUOUS))
        saved(Course("物理", weekday = 1, weekBegin = 1, weekEnd = 15, weekType = Course.ODD))
        saved(Course("线代", weekday = 1, weekBegin = 2, weekEnd = 16, weekType = Course.EVEN))
        saved(Course("体育", weekday = 1, weekBegin = 4, weekEnd = 8))
        val activity = start()
        assertEquals("第 3 周", activity.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        val table = activity.findViewById<TimeTableLayout>(R.id.timetable)
        // One leading header cell plus five weekday columns, since weekends are off by default.
        assertEquals(1 + 5, table.headerRow.childCount)
        val shown = blocks(activity)
        assertEquals(listOf("高数", "物理"), shown.map { (it.tag as Course).name })
        val params = shown[0].layoutParams as android.widget.FrameLayout.LayoutParams
        // Weekday 2 puts the block one columnWidth right of leftOffset. Sections 3-4 give a top of
        // the 20 dp header plus two 50 dp rows, and a height of two rows.
        assertEquals(table.leftOffset + table.columnWidth, params.leftMargin)
        assertEquals(activity.dip(20) + 2 * activity.dip(50), params.topMargin)
        assertEquals(2 * activity.dip(50), params.height)
        // Block text is the name, then "@ classroom", then "by teacher", one per line.
        assertEquals("高数\n@ A101\nby 王", (shown[0] as TextView).text.toString())
    }

    @Test
    fun resumeFollowsWeekendTimeAndGridSettings() {
        prefs.edit().putString("key_campus", "yan").commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val table = controller.get().findViewById<TimeTableLayout>(R.id.timetable)
        // Before the change, the first child is the plain section label "1", and the grid is drawn
        // (willNotDraw is false).
        assertEquals("1", (table.contentLayout.getChildAt(0) as TextView).text.toString())
        assertFalse(table.contentLayout.willNotDraw())
        prefs.edit().putBoolean("key_is_show_weekends", true).putBoolean("key_should_show_time", true)
                .putBoolean("key_should_show_grid", false).commit()
        // Settings changed while the screen was open take effect on resume. Seven day columns
        // appear, leftOffset becomes the width left after seven columns, the section cell shows
        // its start time "8:00", and grid drawing stops.
        controller.pause().resume()
        assertEquals(1 + 7, table.headerRow.childCount)
        assertEquals(table.screenWidth - 7 * table.columnWidth, table.leftOffset)
        assertEquals("8:00", table.contentLayout.getChildAt(0).findViewById<TextView>(R.id.sectionTime).text.toString())
        assertTrue(table.contentLayout.willNotDraw())
    }

    @Test
    fun blockDialogEditsOrDeletesTheCourse() {
        prefs.edit().putString("key_campus", "song").commit()
        val course = saved(Course("高数", "A101", weekday = 1))
        val activity = start()
        blocks(activity)[0].performClick()
        idle()
        val info = ShadowDialog.getLatestDialog()
        assertEquals(course.toString(), info.findViewById<TextView>(R.id.courseInfo).text.toString())
        info.findViewById<Button>(R.id.dialog_edit).performClick()
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(CourseEditActivity::class.java.name, edit.component!!.className)
        // The edit intent carries the course with its stored id, so the edit screen works on the
        // same database row.
        assertEquals(course.id, edit.getParcelableExtra<Course>("course")!!.id)

        blocks(activity)[0].performClick()
        idle()
        // Delete removes both the block and the row in LitePal.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialog_delete).performClick()
        idle()
        assertEquals(emptyList<View>(), blocks(activity))
        assertEquals(0, LitePal.findAll<Course>().size)
    }
}
