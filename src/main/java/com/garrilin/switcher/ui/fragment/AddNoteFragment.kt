package com.garrilin.switcher.ui.fragment

/**
 * Bundle key for this fragment's id argument.
 */
private const val ARG_PARAM_ID = "id"
