package com.garrilin.switcher.ui.fragment.adddestination

/**
 * Private to this file, so the same name in another file does not clash.
 */
private const val ARG_PARAM_FROM = "from"
private const val ARG_PARAM_ADD_PAGES = "add_pages"
