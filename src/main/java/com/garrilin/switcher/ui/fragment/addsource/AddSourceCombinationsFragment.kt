package com.garrilin.switcher.ui.fragment.addsource

/**
 * File-private, so it is independent of the same-named key elsewhere.
 */
private const val ARG_PARAM_FROM = "from"
