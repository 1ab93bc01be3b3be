package com.garrilin.switcher.ui.fragment.adddestination

/**
 * Argument key, private to this file; writer and reader must both use it.
 */
private const val ARG_PARAM_OUTPUTS = "outputs"
