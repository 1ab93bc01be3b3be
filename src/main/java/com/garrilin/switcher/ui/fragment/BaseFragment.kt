/*
 * Base for these fragments: on attach it stores the host as commonFunctionsListener when the host
 * implements that interface. Otherwise the lateinit field stays unset, and reading it throws.
 */
package com.garrilin.switcher.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context

import androidx.fragment.app.Fragment

import com.garrilin.switcher.interfaces.CommonFunctionsListener

abstract class BaseFragment : Fragment() {

    lateinit var commonFunctionsListener: CommonFunctionsListener

    private var notificationBroadCastReceiver: BroadcastReceiver? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CommonFunctionsListener) {
            commonFunctionsListener = context
        }
    }

}
