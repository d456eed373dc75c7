/*
 * Turns ItemTouchHelper's callbacks into the adapter's three methods, and picks from the
 * RecyclerView's layout manager the directions in which rows may be dragged or swiped. The two
 * enable flags are read by ItemTouchHelper as gestures begin, so changing them affects the next
 * drag or swipe.
 */
package com.solrorel.vshow.widgets.itemtouchhelper

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Passes long-press drags and swipes of a list's rows to its [ItemTouchHelperAdapter]. Drag and
 * swipe are each on by default.
 */
class ItemTouchHelperCallback(private val adapter: ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {
    private var swipeEnable = true
    private var dragEnable = true

    fun setSwipeEnable(enable: Boolean) {
        swipeEnable = enable
    }

    fun setDragEnable(enable: Boolean) {
        dragEnable = enable
    }

    override fun isLongPressDragEnabled() = dragEnable

    override fun isItemViewSwipeEnabled() = swipeEnable

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val layoutManager = recyclerView.layoutManager
        // Grids drag in all four directions; a list drags along its axis and swipes across it.
        if (layoutManager is GridLayoutManager || layoutManager is StaggeredGridLayoutManager) {
            val all = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            // Grids get no swipe directions, so swiping is off there whatever swipeEnable says.
            return makeMovementFlags(all, 0)
        }
        // A null or any other layout manager is treated as a vertical list: drag up and down,
        // swipe left and right.
        val horizontal = (layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL
        val along = if (horizontal) ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT else ItemTouchHelper.UP or ItemTouchHelper.DOWN
        val across = if (horizontal) ItemTouchHelper.UP or ItemTouchHelper.DOWN else ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        return makeMovementFlags(along, across)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Returning true tells ItemTouchHelper the move took place, so the adapter must move the
        // item and notify it right away.
        adapter.onMove(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The swipe direction isn't passed on; the adapter gets only the position.
        adapter.onSwipe(viewHolder.adapterPosition)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // super resets the row view's drag or swipe transform before the adapter is told the
        // gesture has ended.
        super.clearView(recyclerView, viewHolder)
        adapter.clearView()
    }
}
