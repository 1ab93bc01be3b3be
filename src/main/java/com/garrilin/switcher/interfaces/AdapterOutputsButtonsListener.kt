package com.garrilin.switcher.interfaces

import com.garrilin.switcher.model.Output

interface AdapterOutputsButtonsListener {
    fun deleteOutput(item: Output?)
    /**
     * Both callbacks take a nullable Output, so implementations must handle a null item.
     */
    fun toggleOutputStatus(item: Output?)
}
