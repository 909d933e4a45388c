// A small working stand-in for androidx ConstraintLayout: places children by the sides ConstraintSet
// connected; a span connected on both sides is centred.
package androidx.constraintlayout.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP

class ConstraintLayout(context: Context) : ViewGroup(context) {

    /** A child's size and its connected sides: side to (target id, target side). */
    class LayoutParams(width: Int, height: Int) : ViewGroup.LayoutParams(width, height) {
        val anchors = mutableMapOf<Int, Pair<Int, Int>>()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            with(bounds(child)) { child.layout(left, top, right, bottom) }
        }
    }

    private fun bounds(child: View): Rect {
        val anchors = (child.layoutParams as? LayoutParams)?.anchors.orEmpty()
        fun edge(side: Int) = anchors[side]?.let { (id, targetSide) ->
            val r = if (id == PARENT_ID) Rect(0, 0, width, height) else bounds(requireViewById(id))
            when (targetSide) {
                TOP -> r.top
                BOTTOM -> r.bottom
                START -> r.left
                else -> r.right
            }
        }
        val x = place(edge(START), edge(END), child.measuredWidth)
        val y = place(edge(TOP), edge(BOTTOM), child.measuredHeight)
        return Rect(x, y, x + child.measuredWidth, y + child.measuredHeight)
    }

    /** Where a [size] span starts: after [start], before [end], or centred between both. */
    private fun place(start: Int?, end: Int?, size: Int) = when {
        start != null && end != null -> (start + end - size) / 2
        end != null -> end - size
        else -> start ?: 0
    }
}
