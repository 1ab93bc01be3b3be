/*
 * Turns one drag gesture in a RecyclerView into a single reorder call. ItemTouchHelper calls
 * onMove each time the dragged row passes another row. dragFrom keeps the first start position and
 * dragTo keeps the latest target. clearView runs when the gesture ends, passes both positions with
 * adapter to itemsReorderListener, and resets them to -1.
 */
package com.garrilin.switcher.adapter

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.garrilin.switcher.interfaces.ItemsReorderListener

class DragAndDropAdapter(
    var adapter: SourceAdapter,
    var itemsReorderListener: ItemsReorderListener
) : ItemTouchHelper.Callback() {
    /**
     * A value of -1 means no drag has moved yet in the current gesture.
     */
    var dragFrom = -1
    var dragTo = -1

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Dragging is allowed in all four directions, and the swipe flags of 0 turn swiping off,
        // which is why onSwiped is empty.
        return makeMovementFlags(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
            0
        )
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val fromPosition = viewHolder.adapterPosition
        val toPosition = target.adapterPosition
        // Only the first onMove of a gesture sets dragFrom, so later moves update only the target.
        if (dragFrom == -1) {
            dragFrom = fromPosition
        }
        dragTo = toPosition
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    /**
     * Example: dragging row 2 past row 3 to row 4 gives reorderItems(2, 4, adapter) once. A drag
     * that drops back at 2, or that never moves, calls nothing.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
            itemsReorderListener.reorderItems(dragFrom, dragTo, adapter)
        }
        dragFrom = -1
        dragTo = -1
        super.clearView(recyclerView, viewHolder)
    }
}
