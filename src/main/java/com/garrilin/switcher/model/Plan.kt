/*
 * Holds a plan's identifiers, text, output and minute limits, plus optional Play Billing
 * SkuDetails and a subscribed flag that defaults to false.
 */
package com.garrilin.switcher.model

import com.android.billingclient.api.SkuDetails
import java.io.Serializable

data class Plan(
    var id: String,
    var planId: String,
    var title: String,
    var description: String,
    var playStoreId: String,
    var appStoreId: String,
    var outputsLimit: Double,
    var totalMinutes: Double,
    var skuDetails: SkuDetails? = null,
    var isSubscribed: Boolean = false
) : Serializable
