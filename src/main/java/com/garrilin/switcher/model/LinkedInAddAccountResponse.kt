/*
 * Two nullable string lists; either may be null rather than empty.
 */
package com.garrilin.switcher.model

data class LinkedInAddAccountResponse(var allowedAccounts: List<String>?, val notAllowedAccounts: List<String>?)
