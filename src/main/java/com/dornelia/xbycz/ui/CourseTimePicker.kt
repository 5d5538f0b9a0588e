/*
 * Shows three equal-width NumberPicker wheels side by side for choosing a course's weekday, first
 * section and last section. Each wheel is 1-based, does not wrap, takes its labels from a string
 * array and starts from the constructor arguments. The begin and end wheels watch each other, so
 * after any user change the range never has its start after its end. Callers read the result
 * through weekday, timeBegin and timeEnd.
 */
package com.dornelia.xbycz.ui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.dornelia.xbycz.R
import com.dornelia.xbycz.util.AppContext

/**
 * 编辑课程时间时使用的自定义对话框
 */
class CourseTimePicker(context: Context, weekday: Int, timeBegin: Int, timeEnd: Int) : LinearLayout(context, null, 0) {

    private val weekdayPicker = NumberPicker(context)
    private val timeBeginPicker = NumberPicker(context)
    private val timeEndPicker = NumberPicker(context)

    /**
     * The getter returns the wheel's current selection, so after the user scrolls it gives their
     * choice rather than the constructor argument.
     */
    var weekday: Int = weekday
        set(value) { field = value }
        get() = weekdayPicker.value

    var timeBegin: Int = timeBegin
        set(value) { field = value }
        get() = timeBeginPicker.value

    var timeEnd: Int = timeEnd
        set(value) { field = value }
        get() = timeEndPicker.value

    init {
        layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        )
        setGravity(Gravity.CENTER)
        setOrientation(LinearLayout.HORIZONTAL)
        // Zero width with weight 1 splits the row evenly among the three wheels, which share this
        // one params object.
        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

        addView(weekdayPicker, params)
        addView(timeBeginPicker, params)
        addView(timeEndPicker, params)

        // 初始化周选择器
        weekdayPicker.apply {
            // Blocking descendant focus stops the wheel's inner text field from taking focus and
            // opening the keyboard, so values change only by scrolling.
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            displayedValues = resources.getStringArray(R.array.weekdays)
            minValue = 1
            maxValue = AppContext.getDaysPerWeek()
            // Wrapping is turned off before the value is set, so an out-of-range starting value is
            // clamped into 1..getDaysPerWeek() instead of wrapping; R.array.weekdays needs at
            // least that many entries.
            wrapSelectorWheel = false
            value = weekday
        }
        // 初始化上课时间选择器
        timeBeginPicker.apply {
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            displayedValues = resources.getStringArray(R.array.time_begin)
            minValue = 1
            maxValue = 13
            wrapSelectorWheel = false
            value = timeBegin
            // Moving the first section past the last drags the last one along: begin 5 with end 3
            // sets end to 5. Setting value in code does not fire the other wheel's listener, so
            // the two wheels never bounce.
            setOnValueChangedListener { _, _, newVal ->
                if (timeEndPicker.value < newVal) {
                    timeEndPicker.value = newVal
                }
            }
        }
        // 初始化下课时间选择器
        timeEndPicker.apply {
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            displayedValues = resources.getStringArray(R.array.time_end)
            minValue = 1
            maxValue = 13
            wrapSelectorWheel = false
            value = timeEnd
            setOnValueChangedListener { _, _, newVal ->
                if (timeBeginPicker.value > newVal) {
                    timeBeginPicker.value = newVal
                }
            }
        }
    }
}
