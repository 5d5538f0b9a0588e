/*
 * Draws a 1 dp strip in R.color.split under each child the RecyclerView currently has laid out.
 * Each strip starts at the child's bottom edge and runs from the parent's left padding plus
 * leftOffset to the parent's right padding edge. Only attached children are visited, so items that
 * are off screen get a divider once they are laid out.
 */
package com.dornelia.xbycz.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dornelia.xbycz.R
import org.jetbrains.anko.dip

/**
 * RecycleView的Divider
 */
class SimpleDividerDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val dividerHeight: Int
    private val dividerPaint: Paint
    private var leftOffset = 0
    private var includeLastDivider = true

    companion object {
        private const val TAG = "SimpleDividerDecoration"
    }

    init {
        dividerHeight = context.dip(1) // 分割线高度
        dividerPaint = Paint()
        dividerPaint.color = ContextCompat.getColor(context, R.color.split)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        var childCount = parent.childCount
        val left = parent.paddingLeft + leftOffset
        val right = parent.width - parent.paddingRight

        // When includeLastDivider is false the last attached child gets no line. With no children
        // the count becomes -1, and the loop draws nothing.
        if (!includeLastDivider) {
            childCount -= 1
        }

        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            c.drawRect(left.toFloat(), child.bottom.toFloat(),
                    right.toFloat(), (child.bottom + dividerHeight).toFloat(), dividerPaint)
        }
    }
}
