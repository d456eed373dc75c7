package com.solrorel.vshow.widgets.itemtouchhelper

/**
 * An adapter whose rows can be dragged or swiped through [ItemTouchHelperCallback].
 */
interface ItemTouchHelperAdapter {
    /**
     * A dragged row passed over another: move the item and notify the move.
     */
    fun onMove(fromPosition: Int, toPosition: Int)

    fun onSwipe(position: Int)

    /**
     * The drag or swipe has ended.
     */
    fun clearView()
}
