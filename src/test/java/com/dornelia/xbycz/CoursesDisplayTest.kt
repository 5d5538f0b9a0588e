/*
 * Robolectric tests of CoursesDisplayActivity: the list of stored courses, the popup menu each row
 * opens for editing or deleting, and clearing every course through a snackbar action. Rows are
 * measured and laid out by hand before they are read. Each deletion is checked in the adapter and
 * in the LitePal database. The data-changed broadcast and the start of MainService are checked as
 * well.
 */
package com.dornelia.xbycz

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.dornelia.xbycz.activities.CourseEditActivity
import com.dornelia.xbycz.activities.CoursesDisplayActivity
import com.dornelia.xbycz.db.Course
import com.dornelia.xbycz.services.MainService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.litepal.extension.findAll
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class CoursesDisplayTest {
    private fun start() = Robolectric.buildActivity(CoursesDisplayActivity::class.java).setup().get()

    private fun rows(activity: CoursesDisplayActivity) = activity.findViewById<RecyclerView>(R.id.recyclerViewToDisplay)
            .apply { measure(0, 0); layout(0, 0, 1080, 1920) }

    @Test
    fun listsEveryCourseAndEditsOrDeletesARow() {
        val first = saved(Course("高数", "A101", "王", 1, 1, 2, 1, 16, Course.ODD))
        saved(Course("线代", "B202", "李", 3, 5, 6, 2, 8, Course.EVEN))
        val activity = start()
        val list = rows(activity)
        // Once courses exist, the empty-list message is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.noItem).visibility)
        assertEquals(2, list.adapter!!.itemCount)
        val row = list.getChildAt(0)
        // The time column joins weekday, sections, weeks and week type in one text.
        assertEquals(listOf("高数", "A101", "王", "周一 第1节 — 第2节 第 1 周 — 第 16 周 （单周）"),
                listOf(R.id.item_name, R.id.item_classroom, R.id.item_teacher, R.id.item_time)
                        .map { row.findViewById<TextView>(it).text.toString() })

        row.performClick()
        val menu = shadowOf(ShadowPopupMenu.getLatestPopupMenu())
        // The popup's listener is called directly with a menu item carrying the edit id.
        menu.onMenuItemClickListener.onMenuItemClick(RoboMenuItem(R.id.edit))
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(CourseEditActivity::class.java.name, edit.component!!.className)
        // The edit intent carries the row's course under "course", the extra CourseEditActivity
        // reads when editing.
        assertEquals(first.id, edit.getParcelableExtra<Course>("course")!!.id)

        val changed = mutableListOf<Int>()
        // Registered before the delete, so the broadcast, which carries the deleted course's
        // weekday, is caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { changed += intent.getIntExtra("weekday", 0) }
        }, IntentFilter("com.dornelia.xbycz.action.DATA_CHANGED"))
        menu.onMenuItemClickListener.onMenuItemClick(RoboMenuItem(R.id.delete))
        idle()
        assertEquals(listOf(1), changed) // other screens hear of the deleted Monday course
        // The deleted row leaves both the adapter and the table.
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(listOf("线代"), LitePal.findAll<Course>().map { it.name })
    }

    @Test
    fun emptyListShowsItsMessageAndClearAllDeletesEverything() {
        val empty = start()
        // With no course stored, the list itself is hidden and the message shown.
        assertEquals(View.GONE, empty.findViewById<View>(R.id.recyclerViewToDisplay).visibility)
        assertEquals("未添加任何课程", empty.findViewById<TextView>(R.id.noItem).text.toString())

        saved(Course("高数"))
        val activity = start()
        shadowOf(activity).clickMenuItem(R.id.clear)
        assertEquals(1, LitePal.findAll<Course>().size) // nothing goes before the snackbar's action
        idle()
        // Tapping the snackbar's action clears the table and the adapter, shows the empty message
        // and starts MainService.
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(0, LitePal.findAll<Course>().size)
        assertEquals(0, rows(activity).adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noItem).visibility)
        assertEquals(MainService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
