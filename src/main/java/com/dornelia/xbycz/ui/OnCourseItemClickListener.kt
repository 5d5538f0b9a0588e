/*
 * Callback through which the timetable reports a tapped course block.
 */
package com.dornelia.xbycz.ui

import android.widget.TextView

/**
 * 课程表里的课程单击监听器
 */
interface OnCourseItemClickListener {
    fun onCourseItemClick(view: TextView)
}
