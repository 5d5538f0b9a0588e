/*
 * Adds a new course or edits one passed in the intent under "course". The time and weeks labels
 * open dialogs whose OK buttons write picker values into the shared course object and refresh the
 * label. Saving copies the trimmed text fields into that object, checks name, time and weeks, then
 * saves or updates by id and closes.
 */
package com.dornelia.xbycz.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dornelia.xbycz.R
import com.dornelia.xbycz.db.Course
import com.dornelia.xbycz.ui.CourseTimePicker
import com.dornelia.xbycz.ui.WeeksPicker
import com.dornelia.xbycz.util.setupToolbar
import org.jetbrains.anko.alert
import org.jetbrains.anko.okButton

class CourseEditActivity: AppCompatActivity() {
    /**
     * Shared by onCreate, both dialogs and the save handler; it is assigned in onCreate before any
     * listener exists.
     */
    private lateinit var course:Course

    /**
     * editMode
     *
     * 0: add
     * 1: edit/modify
     */
    private var editMode:Int = 0

    override fun onCreate(savedInstanceState:Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_edit)

        val passedCourse: Course? = intent.getParcelableExtra("course")
        if (passedCourse != null) editMode = 1
        course = passedCourse ?: Course()//a new course when none was passed in

        setupToolbar(if(editMode == 1) "编辑课程" else "添加课程")

        findViewById<EditText>(R.id.classname).setText(course.name)
        findViewById<EditText>(R.id.classroom).setText(course.classroom)
        findViewById<EditText>(R.id.teacher).setText(course.teacher)

        // In add mode the labels get text only from a picker's OK button, and that text is what
        // the save checks look at.
        if (editMode == 1) {
            findViewById<TextView>(R.id.time).text = course.timeToString()
            findViewById<TextView>(R.id.weeks).text = course.weekToString()
        }

        with(findViewById<TextView>(R.id.time)) {
            setOnClickListener(TimeClickListener())
        }

        with(findViewById<TextView>(R.id.weeks)) {
            setOnClickListener(WeeksClickListener())
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.save, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home-> {
                this.finish()
            }
            R.id.toolbar_menu_save -> {
                course.name = findViewById<EditText>(R.id.classname).text.trim().toString()
                course.classroom = findViewById<EditText>(R.id.classroom).text.trim().toString()
                course.teacher = findViewById<EditText>(R.id.teacher).text.trim().toString()

                // Checks run in order and only the first failure is shown; an empty name with no
                // time set gives just the name message.
                when{
                    course.name.isEmpty() -> Toast.makeText(this, "课程名称不能为空！", Toast.LENGTH_SHORT).show()
                    // Time and weeks are checked through the label text rather than the course
                    // fields, since a label is set only once a picker is confirmed or in edit
                    // mode.
                    findViewById<TextView>(R.id.time).text.isNullOrEmpty() ->  Toast.makeText(this, "请先选择上课时间", Toast.LENGTH_SHORT).show()
                    findViewById<TextView>(R.id.weeks).text.isNullOrEmpty() ->  Toast.makeText(this, "请先选择上课周数", Toast.LENGTH_SHORT).show()
                    else -> when (editMode) {
                        0 -> {
                            course.save()
                            this.finish()
                        }
                        1 -> {
                            // Edit mode relies on the passed course carrying its stored id.
                            course.update(course.id)
                            this.finish()
                        }
                    }
                }

            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The picker is seeded with the course's current weekday and time range; only OK copies its
     * values back, and the negative button discards them.
     */
    private inner class TimeClickListener:View.OnClickListener {

        override fun onClick(v: View) {
            alert {
                title = "请选择上课时间:"
                val timePicker = CourseTimePicker(this@CourseEditActivity, course.weekday, course.timeBegin, course.timeEnd)
                customView = timePicker
                okButton { _ ->
                    course.weekday = timePicker.weekday
                    course.timeBegin = timePicker.timeBegin
                    course.timeEnd = timePicker.timeEnd
                    findViewById<TextView>(R.id.time).text = course.timeToString()
                }
                negativeButton(android.R.string.no) { }
            }.show()
        }
    }

    /**
     * Same pattern for week range and week type; cancelling leaves both the course and the label
     * unchanged.
     */
    private inner class WeeksClickListener:View.OnClickListener {

        override fun onClick(v: View) {
            alert {
                title = "请选择上课周数:"
                val weekPicker = WeeksPicker(this@CourseEditActivity, course.weekBegin, course.weekEnd, course.weekType)
                customView = weekPicker
                okButton { _ ->
                    course.weekBegin = weekPicker.weekBegin
                    course.weekEnd = weekPicker.weekEnd
                    course.weekType = weekPicker.weekType
                    findViewById<TextView>(R.id.weeks).text = course.weekToString()
                }
                negativeButton(android.R.string.no) { }
            }.show()
        }
    }



}
