package com.garrilin.switcher.interfaces

import androidx.fragment.app.Fragment

/**
 * The interface for functions used by a lot of Fragments or Activities
 */

interface CommonFunctionsListener {
    fun closeRightMenu()
    /**
     * fragment is nullable, so implementations must handle being asked to open nothing.
     */
    fun openFragment(fragment: Fragment?, addToStack: Boolean, destinationId: Int)
}
