package com.garrilin.switcher.interfaces

/**
 * Interface for clicks on adapter items
 */

interface AdapterListener {
    /**
     * item arrives as Any?, so implementers must check its type before using it.
     */
    fun onItemClick(position : Int, item: Any?)
}
