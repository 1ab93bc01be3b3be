/*
 * When a menu item is picked, this deletes the Source selected in the owning listener and then
 * dismisses the menu through the shared reference.
 */
package com.garrilin.switcher.adapter

import com.skydoves.powermenu.OnMenuItemClickListener
import com.skydoves.powermenu.PowerMenu
import com.skydoves.powermenu.PowerMenuItem
import com.garrilin.switcher.model.Source
import kotlin.jvm.internal.Ref

internal class DeleteMenuItemClickListener(val outer: ShowPowerMenuClickListener, val powerMenu: Ref.ObjectRef<PowerMenu>):
    OnMenuItemClickListener<PowerMenuItem> {
    override fun onItemClick(position: Int, item: PowerMenuItem?) {
        (outer.selectedItem.element as Source).delete()
        // The element is set before the menu is shown, so it is filled at this point.
        powerMenu.element!!.dismiss()
    }
}
