/*
 * Groups the adapter, the selected item reference and the row holder shared by the dialog's click
 * listeners.
 */
package com.garrilin.switcher.adapter

import kotlin.jvm.internal.Ref

internal class SourceDialogState(
    val adapter: SourceAdapter,
    val selectedItem: Ref.ObjectRef<*>,
    val holder: SourceAdapter.ViewHolder
) {
}
