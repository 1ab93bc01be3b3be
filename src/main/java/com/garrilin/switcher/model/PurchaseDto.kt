/*
 * Copies a Play Billing Purchase into a data class with nullable fields, built field by field or
 * from a Purchase.
 */
package com.garrilin.switcher.model

import com.android.billingclient.api.Purchase

data class PurchaseDto(
    val orderId: String?,
    val packageName: String?,
    val productId: String?,
    val purchaseTime: Long?,
    val purchaseState: Int?,
    val purchaseToken: String?,
    val autoRenewing: Boolean?,
    val acknowledged: Boolean?,
    val developerPayload: String?
) {
    /**
     * Keeps only skus[0], so any further products are dropped, and an empty skus list makes this
     * constructor throw.
     */
    constructor(purchase: Purchase) : this(
        purchase.orderId,
        purchase.packageName,
        purchase.skus[0],
        purchase.purchaseTime,
        purchase.purchaseState,
        purchase.purchaseToken,
        purchase.isAutoRenewing,
        purchase.isAcknowledged,
        purchase.developerPayload
    )
}
