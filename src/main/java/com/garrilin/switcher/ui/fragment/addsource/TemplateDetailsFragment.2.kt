package com.garrilin.switcher.ui.fragment.addsource

/**
 * Argument bundle keys. Writer and reader must use these same strings.
 */
private const val ARG_PARAM_TEMPLATE = "template"

private const val ARG_PARAM_FROM_ID = "fromId"

private const val ARG_PARAM_GIF_URL = "gifUrl"

private const val ARG_PARAM_BASE_64 = "base64Image"
