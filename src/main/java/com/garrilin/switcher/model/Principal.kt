/*
 * Groups five identifier strings; all default to empty, allowing a no-argument constructor.
 */
package com.garrilin.switcher.model

data class Principal(
    var platformId: String = "",
    var installationId: String = "",
    var accountId: String = "",
    var userId: String = "",
    var tenantId: String = ""
)
