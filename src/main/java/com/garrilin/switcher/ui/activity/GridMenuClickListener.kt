/*
 * Opens a drop-down menu, anchored on the toolbar grid icon, that lets the user choose 2 to 6
 * columns for the sources grid. A choice that differs from the stored count is tracked, applied to
 * the recycler's GridLayoutManager span count and saved in preferences. The menu is dismissed
 * either way.
 */
package com.garrilin.switcher.ui.activity

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.skydoves.powermenu.MenuAnimation
import com.skydoves.powermenu.OnMenuItemClickListener
import com.skydoves.powermenu.PowerMenu
import com.skydoves.powermenu.PowerMenuItem
import com.garrilin.switcher.R
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.util.PreferencesManager
import com.galleno.common.GlobalContext

import androidx.core.content.ContextCompat

internal class GridMenuClickListener(private val activity: MainSwitcherActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Declared before the builder so the click lambda can reach the built menu; it is assigned
        // before showAsAnchorCenter, so it is set by the time any item is clicked.
        var powerMenu: PowerMenu? = null
        powerMenu = PowerMenu.Builder(activity)
            .addItem(PowerMenuItem("2", false)) // add an item.
            .addItem(PowerMenuItem("3", false))
            .addItem(PowerMenuItem("4", false))
            .addItem(PowerMenuItem("5", false))
            .addItem(PowerMenuItem("6", false))
            .setAnimation(MenuAnimation.DROP_DOWN)
            .setTextColor(ContextCompat.getColor(GlobalContext.context, R.color.buttonBlueColor))
            .setSelectedTextColor(ContextCompat.getColor(GlobalContext.context, R.color.buttonBlueColorDark))
            .setMenuColor(Color.WHITE)
            .setTextGravity(Gravity.CENTER)
            .setWidth(activity.resources.getDimensionPixelOffset(R.dimen.menu_size))
            .setSelectedMenuColor(ContextCompat.getColor(GlobalContext.context, R.color.buttonGreyColor))
            .setOnMenuItemClickListener(OnMenuItemClickListener<PowerMenuItem> { position, item ->
                val columnNumber = item.title.toString().toInt()
                // The item title is the column count itself, so "4" parses to 4; picking the
                // current count skips tracking, layout and saving.
                if (columnNumber != PreferencesManager.numberOfGridColumns) {
                    //track event
                    FirebaseAnalyticsTracker.trackChangeDashboardColumns(activity, columnNumber)

                    val recyclerView = activity.findViewById<RecyclerView>(R.id.switcher_sources_recycler)

                    val gridLayoutManager = recyclerView.layoutManager as GridLayoutManager

                    // Setting spanCount on the existing layout manager reflows the grid in place.
                    gridLayoutManager.spanCount = columnNumber

                    PreferencesManager.putNumberOfGridColumns(columnNumber)

                }

                powerMenu!!.dismiss()
            })
            .build()

        powerMenu.showAsAnchorCenter(activity.findViewById<ImageView>(R.id.toolbar_grid))
    }
}
