/*
 * When a row is clicked, this shows a pop-up menu with a single delete item, centred on the row's
 * template image. The menu has blue text, a white background, centred text and a fixed width taken
 * from resources. Its item listener receives this listener and the menu reference, so picking the
 * item deletes the selected Source and dismisses the menu.
 */
package com.garrilin.switcher.adapter

import android.graphics.Color
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import com.skydoves.powermenu.MenuAnimation
import com.skydoves.powermenu.PowerMenu
import com.skydoves.powermenu.PowerMenuItem
import com.garrilin.switcher.R
import com.galleno.common.GlobalContext
import kotlin.jvm.internal.Ref

internal class ShowPowerMenuClickListener(val adapter: SourceAdapter, val selectedItem: Ref.ObjectRef<*>, val holder: SourceAdapter.ViewHolder): View.OnClickListener {
    override fun onClick(it: View) {
        // Shared with the item listener so it can dismiss the menu once built
        val powerMenu = Ref.ObjectRef<PowerMenu>()
        // Colours come from GlobalContext.context, while the label and width come from the
        // activity.
        powerMenu.element = PowerMenu.Builder(adapter.mainSwitcherActivity)
            .addItem(PowerMenuItem(adapter.mainSwitcherActivity.getString(R.string.delete), false))
            .setAnimation(MenuAnimation.DROP_DOWN)
            .setTextColor(ContextCompat.getColor(GlobalContext.context, R.color.buttonBlueColor))
            .setSelectedTextColor(
                ContextCompat.getColor(
                    GlobalContext.context,
                    R.color.buttonBlueColorDark
                )
            )
            .setMenuColor(Color.WHITE)
            .setTextGravity(Gravity.CENTER)
            .setWidth(adapter.mainSwitcherActivity.resources.getDimensionPixelOffset(R.dimen.menu_size))
            .setSelectedMenuColor(
                ContextCompat.getColor(
                    GlobalContext.context,
                    R.color.buttonGreyColor
                )
            )
            .setOnMenuItemClickListener(DeleteMenuItemClickListener(this, powerMenu))
            .build()
        // The menu is anchored on the row's image, whichever view was clicked.
        powerMenu.element.showAsAnchorCenter(holder.item_template_image)
    }
}
