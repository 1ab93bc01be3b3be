/*
 * Callbacks an outputs list uses to request deleting or toggling an Output.
 */
package com.garrilin.switcher.interfaces

import com.garrilin.switcher.model.Output

interface AdapterOutputsButtonsListener {
    fun deleteOutput(item: Output)
    fun toggleOutputStatus(item: Output)
}
