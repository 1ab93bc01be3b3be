package com.garrilin.switcher.interfaces

/**
 * Interface for ui changes received when items are reordered in an adapter
 */

interface ItemsReorderListener {
    /**
     * adapter is Any?, so one listener can serve several adapters and must check which one called.
     */
    fun reorderItems(fromPosition: Int, toPosition: Int, adapter: Any?)
}
