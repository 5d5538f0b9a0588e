/*
 * Wraps an inflated dialog layout with two week wheels and three radio buttons for choosing a
 * course's week range and whether it runs every week, in odd weeks or in even weeks. The
 * constructor sets the wheels and the checked button, and after that the wheels keep begin no
 * later than end on each user change. The weekBegin, weekEnd and weekType getters read the live
 * widget state, so callers should read them once the user is done.
 */
package com.dornelia.xbycz.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.NumberPicker
import android.widget.RadioButton
import com.dornelia.xbycz.R
import com.dornelia.xbycz.db.Course

/**
 * 编辑周次时使用的自定义对话框
 */
class WeeksPicker(context: Context, weekBegin: Int, weekEnd: Int, weekType: Int) : FrameLayout(context, null, 0) {

    /**
     * The layout is inflated without a parent and attached in init, which is why the views can be
     * looked up here during field initialisation.
     */
    private val rootView: View = LayoutInflater.from(context).inflate(R.layout.dialog_weeks_picker, null)
    private val weekBeginPicker: NumberPicker = rootView.findViewById(R.id.begin)
    private val weekEndPicker: NumberPicker = rootView.findViewById(R.id.end)
    private val continuousButton: RadioButton = rootView.findViewById(R.id.continuous)
    private val oddButton: RadioButton = rootView.findViewById(R.id.odd)
    private val evenButton: RadioButton = rootView.findViewById(R.id.even)
    private val weekNames = context.resources.getStringArray(R.array.weeks)

    var weekBegin: Int = weekBegin
        get() = weekBeginPicker.value
        set(value) { field = value }
    var weekEnd: Int = weekEnd
        get() = weekEndPicker.value
        set(value) { field = value }
    // -1：连续周，1：单周，0：双周
    var weekType: Int = weekType
        get() = when {
            // The buttons are checked in order: continuous, then odd, and anything else, including
            // no checked button, gives Course.EVEN.
            continuousButton.isChecked -> Course.CONTINUOUS
            oddButton.isChecked -> Course.ODD
            else -> Course.EVEN
        }
        set(value) { field = value }

    init {
        addView(rootView)

        // If weekType matches none of the three constants, no button starts checked, and the
        // getter then reports Course.EVEN.
        when (weekType) {
            Course.CONTINUOUS -> continuousButton.isChecked = true
            Course.EVEN -> evenButton.isChecked = true
            Course.ODD -> oddButton.isChecked = true
        }

        // 初始化主周选择器
        weekBeginPicker.apply {
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            displayedValues = weekNames
            minValue = 1
            // The wheel's range is exactly the number of week labels, so label k - 1 names week k.
            maxValue = weekNames.size
            wrapSelectorWheel = false
            value = weekBegin
            // Moving the start week past the end week pulls the end up with it: begin 8 with end 5
            // sets end to 8. Setting a value in code does not fire the other wheel's listener.
            setOnValueChangedListener { _, _, newVal ->
                if (weekEndPicker.value < newVal) {
                    weekEndPicker.value = newVal
                }
            }
        }
        // 初始化副周选择器
        weekEndPicker.apply {
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            displayedValues = weekNames
            minValue = 1
            maxValue = weekNames.size
            wrapSelectorWheel = false
            value = weekEnd
            setOnValueChangedListener { _, _, newVal ->
                if (weekBeginPicker.value > newVal) {
                    weekBeginPicker.value = newVal
                }
            }
        }
    }
}
