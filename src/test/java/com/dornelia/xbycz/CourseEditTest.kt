/*
 * Robolectric tests of CourseEditActivity: adding a course step by step through its checks, and
 * editing a course passed in by intent. Saving is a click on the toolbar menu item, and each
 * check's outcome is read from the latest toast. Time and weeks are chosen in alert dialogs that
 * apply the choice on the positive button. The stored row in the LitePal database is then compared
 * field by field.
 */
package com.dornelia.xbycz

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.TextView
import com.dornelia.xbycz.activities.CourseEditActivity
import com.dornelia.xbycz.db.Course
import com.dornelia.xbycz.ui.CourseTimePicker
import org.junit.Assert.assertEquals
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
class CourseEditTest {
    private fun CourseEditActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun CourseEditActivity.save(): String? {
        shadowOf(this).clickMenuItem(R.id.toolbar_menu_save)
        // If a save shows no toast, this returns the text of the previous one.
        return ShadowToast.getTextOfLatestToast()
    }

    /** Moves a picker's wheel as a user would, so its change listener runs. */
    private fun NumberPicker.pick(newValue: Int) {
        val old = value
        value = newValue
        // Setting value from code fires no change listener in NumberPicker, so the registered one
        // is called by hand with the old and new values.
        shadowOf(this).onValueChangeListener.onValueChange(this, old, newValue)
    }

    private fun pickInDialog(activity: CourseEditActivity, labelId: Int, pick: (android.view.View) -> Unit) {
        activity.findViewById<TextView>(labelId).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        pick(shadowOf(dialog).view)
        // The positive button applies the dialog's choice to the label that opened it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun addsANewCourseAfterItsChecksPass() {
        val activity = Robolectric.buildActivity(CourseEditActivity::class.java).setup().get()
        assertEquals("添加课程", activity.text(R.id.toolbarTitle))
        // A name of only spaces fails the same check as an empty one; the padded name set next is
        // stored trimmed.
        activity.findViewById<EditText>(R.id.classname).setText("   ")
        assertEquals("课程名称不能为空！", activity.save())
        activity.findViewById<EditText>(R.id.classname).setText(" 高数 ")
        activity.findViewById<EditText>(R.id.classroom).setText("A101")
        // With name and room filled, the next failing check is the time.
        assertEquals("请先选择上课时间", activity.save())

        pickInDialog(activity, R.id.time) { view ->
            val picker = view as CourseTimePicker
            (picker.getChildAt(0) as NumberPicker).value = 3
            (picker.getChildAt(1) as NumberPicker).pick(5)
            assertEquals(5, picker.timeEnd) // the end follows a later begin
        }
        // The label shows weekday 3 and section 5 to 5.
        assertEquals("周三 第5节 — 第5节", activity.text(R.id.time))
        assertEquals("请先选择上课周数", activity.save())

        pickInDialog(activity, R.id.weeks) { view ->
            view.findViewById<NumberPicker>(R.id.end).pick(8)
            view.findViewById<NumberPicker>(R.id.begin).pick(3)
            view.findViewById<NumberPicker>(R.id.end).pick(2) // the begin follows an earlier end
            assertEquals(2, view.findViewById<NumberPicker>(R.id.begin).value)
            // Selecting this radio button gives week type Course.EVEN.
            view.findViewById<RadioButton>(R.id.even).isChecked = true
        }
        assertEquals("第 2 周 — 第 2 周 （双周）", activity.text(R.id.weeks))
        activity.save()
        // A save that passes every check finishes the activity.
        assertTrue(activity.isFinishing)
        val course = LitePal.findAll<Course>().single()
        // Stored values: trimmed name, room, empty teacher, weekday 3, sections 5 to 5, weeks 2 to
        // 2, even weeks.
        assertEquals(listOf("高数", "A101", "", 3, 5, 5, 2, 2, Course.EVEN), course.run {
            listOf(name, classroom, teacher, weekday, timeBegin, timeEnd, weekBegin, weekEnd, weekType) })
    }

    @Test
    fun editsThePassedCourseInPlace() {
        val stored = saved(Course("高数", "A101", "王", 1, 1, 2, 1, 16, Course.ODD))
        // The course goes in under "course"; the activity then takes the edit title and fills its
        // labels from that course.
        val intent = Intent(app, CourseEditActivity::class.java).putExtra("course", stored)
        val activity = Robolectric.buildActivity(CourseEditActivity::class.java, intent).setup().get()
        assertEquals("编辑课程", activity.text(R.id.toolbarTitle))
        assertEquals("第 1 周 — 第 16 周 （单周）", activity.text(R.id.weeks))
        activity.findViewById<EditText>(R.id.classname).setText("线代")
        activity.save()
        assertTrue(activity.isFinishing)
        val course = LitePal.findAll<Course>().single()
        // Same id and a single row: the save updated the stored course instead of inserting a
        // copy, and the fields left untouched kept their values.
        assertEquals(stored.id, course.id)
        assertEquals("线代", course.name)
        assertEquals(listOf(1, "王"), listOf(course.weekday, course.teacher))
    }
}
