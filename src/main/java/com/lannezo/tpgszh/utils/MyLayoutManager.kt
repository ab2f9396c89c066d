/*
 * Every item is laid out on each pass, not only those on screen, and the manager does not scroll.
 */
package com.lannezo.tpgszh.utils

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

// lays the items out left to right, starting a new row where one is full
class MyLayoutManager : RecyclerView.LayoutManager() {
    override fun generateDefaultLayoutParams() =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        var left = paddingLeft
        var top = paddingTop
        var rowHeight = 0
        for (i in 0 until itemCount) {
            val view = recycler.getViewForPosition(i)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            val w = getDecoratedMeasuredWidth(view)
            val h = getDecoratedMeasuredHeight(view)
            // Starts a new row when the item would cross the right edge, unless it is first in its
            // row. At width 300 with no padding, items 120 wide go at 0 and 120, and the third
            // starts the next row, which begins below the tallest item of the row before. An item
            // wider than the row sits alone at the start of its own row.
            if (left + w > width - paddingRight && left > paddingLeft) {
                left = paddingLeft
                top += rowHeight
                rowHeight = 0
            }
            layoutDecorated(view, left, top, left + w, top + h)
            left += w
            rowHeight = maxOf(rowHeight, h)
        }
    }
}
