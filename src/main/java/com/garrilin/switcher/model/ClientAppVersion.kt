/*
 * Mutable holder for a client version number and store URL, both null by default.
 */
package com.garrilin.switcher.model

data class ClientAppVersion(var versionNumber: Long? = null, var storeUrl: String? = null )
