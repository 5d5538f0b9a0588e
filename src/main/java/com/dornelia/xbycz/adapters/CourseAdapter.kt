/*
 * Shows a caller-owned, mutable list of Course records in a RecyclerView, one item_course row per
 * course. Each row shows the name, classroom, teacher and a combined time-and-week line. Tapping a
 * row opens a popup menu. Its edit entry starts CourseEditActivity with the course under the key
 * "course". Its delete entry removes the course from the shared list in place, deletes its record
 * and redraws every row.
 */
package com.dornelia.xbycz.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dornelia.xbycz.R
import com.dornelia.xbycz.activities.CourseEditActivity
import com.dornelia.xbycz.db.Course

import org.jetbrains.anko.startActivity

class CourseAdapter(private val context: Context, private val courseList: MutableList<Course>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemHolder(inflater.inflate(R.layout.item_course, parent, false))
    }

    inner class ItemHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val nameView = rootView.findViewById<TextView>(R.id.item_name)
        val classroomView = rootView.findViewById<TextView>(R.id.item_classroom)
        val timeView = rootView.findViewById<TextView>(R.id.item_time)
        val teacherView = rootView.findViewById<TextView>(R.id.item_teacher)
    }

    override fun getItemCount() = courseList.size

    override fun onBindViewHolder(vHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = vHolder as ItemHolder
        val course = courseList[position]
        holder.nameView.text = course.name
        holder.classroomView.text = course.classroom
        holder.teacherView.text = course.teacher
        // Joins Course.timeToString and Course.weekToString with one space, so the row shows
        // weekday and periods first, then the week range.
        holder.timeView.text = "${course.timeToString()} ${course.weekToString()}"
        holder.rootView.setOnClickListener {
            val listener = PopupMenu.OnMenuItemClickListener {
                when (it.itemId) {
                    R.id.edit -> context.startActivity<CourseEditActivity>("course" to course)
                    R.id.delete -> {
                        // The list entry is removed before the record is deleted.
                        // notifyDataSetChanged then rebinds every row, which also replaces each
                        // row's click listener and the position it captured.
                        courseList.removeAt(position)
                        course.delete()
                        notifyDataSetChanged()
                    }
                }
                // Returning true marks the menu click as handled for both entries and for any
                // other item.
                true
            }
            val menu = PopupMenu(it.context, it)
            menu.menuInflater.inflate(R.menu.popup_course_item, menu.menu)
            menu.show()
            menu.setOnMenuItemClickListener(listener)
        }
    }
}
