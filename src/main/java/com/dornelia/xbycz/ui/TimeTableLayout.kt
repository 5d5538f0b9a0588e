/*
 * Builds a weekly timetable as a scrollable grid, with a fixed header row of day names above a
 * content frame that has one row per teaching section and one column per day. Column width and the
 * left label strip come from the screen width and the configured number of days. Header cells,
 * section labels, course blocks and grid lines are all placed with leftOffset, columnWidth,
 * headerHeight and rowHeight. setCourseList puts each Course in a clickable TextView at absolute
 * margins, and taps go to the registered OnCourseItemClickListener.
 */
package com.dornelia.xbycz.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dornelia.xbycz.R
import com.dornelia.xbycz.db.Course
import com.dornelia.xbycz.util.AppContext
import java.util.Calendar
import org.jetbrains.anko.dip
import org.jetbrains.anko.f

class TimeTableLayout @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, default: Int = 0) :
        FrameLayout(context, attributeSet, default) {

    private var onCourseItemClickListener: OnCourseItemClickListener? = null
    val screenWidth = AppContext.context.resources.displayMetrics.widthPixels // 屏幕的宽
    // 课程表的属性
    private val headerHeight = context.dip(20) // 周标题的高度
    private val rowHeight = context.dip(50) // 行高
    var dayCount = AppContext.getDaysPerWeek() // 表格的天数
    private val sectionCount = 13 // 总教学节次
    /**
     * Integer division; the remainder goes to leftOffset. If context.dip(30) returned 90 on a
     * 1080 px screen with 7 days: column is 141 and leftOffset is 1080 - 987 = 93.
     */
    var columnWidth = (screenWidth - context.dip(30)) / dayCount // 每个列容器的宽度

    var leftOffset = screenWidth- columnWidth*dayCount // 左侧留下的给区域序号的宽度
    var showTimeLabel = AppContext.shouldShowTime()
    var termType = AppContext.getCampus()
    var drawGrid = AppContext.shouldShowGrid()

    val headerRow = LinearLayout(context)
    /**
     * This is declared after showTimeLabel, termType, drawGrid and the size fields because
     * MyFrameLayout's init reads them while this field is being initialised. Moving it above them
     * would make that init read the values before they are assigned.
     */
    val contentLayout = MyFrameLayout(context)
    /**
     * This tracks only the course blocks, so setCourseList can remove the old ones and leave the
     * section labels in contentLayout in place.
     */
    private val courseViews = mutableListOf<View>()
    private val courseBackgrounds = arrayOf(
            R.drawable.course_info_bg_bule, R.drawable.course_info_bg_green,
            R.drawable.course_info_bg_light_bule, R.drawable.course_info_bg_orange,
            R.drawable.course_info_bg_pink, R.drawable.course_info_bg_purple,
            R.drawable.course_info_bg_yellow
    )

    init {
        val scrollView = ScrollView(context) // 使用ScrollView以便在显示内容超过屏幕时滚动
        addView(scrollView, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addWeekHeader() // 添加周标题行
        scrollView.addView(contentLayout, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        headerRow.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, headerHeight)
        // headerRow is added after the ScrollView, so it is drawn on top and stays fixed while the
        // content scrolls. Content rows start headerHeight down, so the first section is not
        // hidden beneath it.
        addView(headerRow)
    }

    fun setCourseList(courseList: MutableList<Course>) {
        // 清除视图
        for (courseView in courseViews) {
            contentLayout.removeView(courseView)
        }
        courseViews.clear()
        var x = 0 // 设置课程的背景
        for (course in courseList) {
            val params = FrameLayout.LayoutParams(columnWidth, rowHeight * course.getLength()) // 设置课程块的大小
            // 设置各个课程块的位置（左上角坐标）
            params.setMargins(leftOffset + (course.weekday-1) * columnWidth, headerHeight + (course.timeBegin-1) * rowHeight, 0, 0)
            val courseView = TextView(context).apply {
                tag = course
                val padding = context.dip(5)
                setPadding(padding, padding, padding, padding)
                text = course.toString()
                gravity = Gravity.CENTER_HORIZONTAL
                layoutParams = params
                // x counts the courses placed, so backgrounds cycle through the seven drawables in
                // list order and the eighth course reuses the first.
                setBackgroundResource(courseBackgrounds[x++ % courseBackgrounds.size])
                // The listener is looked up at click time, so one registered after setCourseList
                // still gets taps, and the view's tag carries its Course.
                setOnClickListener { onCourseItemClickListener?.onCourseItemClick(it as TextView) }
            }
            contentLayout.addView(courseView)
            courseViews.add(courseView)
        }
    }

    fun setOnCourseItemClickListener(onCourseItemClickListener: OnCourseItemClickListener) {
        this.onCourseItemClickListener = onCourseItemClickListener
    }

    fun addWeekHeader() {
        //添加周栏的空白区域
        TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(leftOffset, headerHeight)
            headerRow.addView(this)
        }
        // 生成周标题行
        val weeks = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
        val weekViews = arrayOf(TextView(context), TextView(context), TextView(context), TextView(context), TextView(context), TextView(context), TextView(context))
        // 设置周标题的格式
        val llParams = LinearLayout.LayoutParams(columnWidth, headerHeight)
        // Day i uses weeks[i % 7]. With seven days the header runs Monday to Saturday and ends
        // with Sunday, since 7 % 7 = 0; with five days it runs Monday to Friday.
        for (i in 1..dayCount) {
            //i%7=0是周日，1-6周一到周六
            val j = i%7
            weekViews[j].text = weeks[j]
            weekViews[j].gravity = Gravity.CENTER
            weekViews[j].layoutParams = llParams
            f.a(weekViews[j])
            headerRow.addView(weekViews[j])
        }
        //将今天对应的周标题高亮显示
        val calendar = Calendar.getInstance()
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives the same
        // Sunday-first index as weeks. A day beyond dayCount is never added to headerRow, so its
        // highlight does not show.
        weekViews[calendar.get(Calendar.DAY_OF_WEEK)-1].setBackgroundColor(ContextCompat.getColor(context, R.color.label))
    }

    inner class MyFrameLayout(context: Context) : FrameLayout(context, null, 0) {

        private val gridPaint = Paint()

        init {
            gridPaint.apply {
                isAntiAlias = true
                color = ContextCompat.getColor(context, R.color.label)
                strokeWidth = 2f
            }
            // FrameLayout skips onDraw while willNotDraw is set, so the grid lines are painted
            // only when drawGrid is true.
            setWillNotDraw(!drawGrid)

            if (showTimeLabel) addSectionTimeViews()
            else addSectionNumberViews()
        }

        fun addSectionTimeViews() {
            // Any termType other than "song" falls back to TIME_BEGIN_YAN. The chosen array is
            // indexed from 0 until sectionCount, so it needs at least 13 entries.
            val timeBegin: Array<String> = when (termType) {
                "song" -> Course.TIME_BEGIN_SONG
                else -> Course.TIME_BEGIN_YAN
            }
            for (i in 0 until sectionCount) {
                val view = View.inflate(context, R.layout.item_section, null)
                // Labels are leftOffset wide, which fills the strip left of the first day column.
                val params = FrameLayout.LayoutParams(leftOffset, rowHeight) // 设置各个课程序号和起始时间格式的大小
                params.setMargins(0, headerHeight + rowHeight * i, 0, 0) // 设置各个序号的位置
                view.layoutParams = params
                view.findViewById<TextView>(R.id.section).text = "${i+1}"
                view.findViewById<TextView>(R.id.sectionTime).text = timeBegin[i]
                addView(view)
            }
        }

        fun addSectionNumberViews() {
            for (i in 0 until sectionCount) { // 添加节次数
                val view = TextView(context)
                val params = FrameLayout.LayoutParams(leftOffset, rowHeight)
                params.setMargins(0, headerHeight + rowHeight * i, 0, 0) // 设置各个序号的位置
                view.layoutParams = params
                view.text = "${i+1}"
                f.a(view)
                view.gravity = Gravity.CENTER
                addView(view)
            }
        }

        /**
         * Vertical lines mark the left edge of each day column, starting at leftOffset. Horizontal
         * lines mark the top of each section row, offset by headerHeight so they line up with the
         * labels and the course blocks.
         */
        override fun onDraw(canvas: Canvas?) {
            for (i in 0 until dayCount) //画出列
                canvas?.drawLine((columnWidth * i + leftOffset).toFloat(), 0f,
                        (columnWidth * i + leftOffset).toFloat(), height.toFloat(), gridPaint)
            for (i in 0 until sectionCount) //画出行
                canvas?.drawLine(0f, (headerHeight + rowHeight * i).toFloat(), width.toFloat(),
                        (headerHeight + rowHeight * i).toFloat(), gridPaint)
        }
    }
}
