/*
 * Two RecyclerView helpers. A grid decoration derives each cell's insets from its column and row,
 * found from its adapter position. An ItemTouchHelper callback turns left and right swipes into
 * AdapterMainGroups.swiped calls and never reorders rows.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.adapters.AdapterMainGroups

/** Equal spacing around the cells of a grid. */
class GridSpacingItemDecoration(private val spanCount: Int, private val spacing: Int, private val includeEdge: Boolean) :
    RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val column = position % spanCount
        if (includeEdge) {
            // Integer arithmetic. With 3 columns and spacing 30, columns 0, 1 and 2 get left/right
            // insets of 30/10, 20/20 and 10/30, so every cell loses 40 and the columns stay equal
            // width.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            if (position < spanCount) outRect.top = spacing
            outRect.bottom = spacing
        } else {
            // Same example without edges: 0/20, 10/10 and 20/0, so only the gaps between cells are
            // padded.
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            if (position >= spanCount) outRect.top = spacing
        }
    }
}

/** Swiping a group row left or right hands it to the adapter to be swiped away. */
class GroupSwipeCallback(private val adapter: AdapterMainGroups) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
    /**
     * Drag flags are 0, so rows never move.
     */
    override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false
    /**
     * The position is taken from the holder when the swipe finishes.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = adapter.swiped(viewHolder.bindingAdapterPosition)
}
