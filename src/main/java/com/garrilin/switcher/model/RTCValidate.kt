/*
 * Holds an invite code value together with a name as a mutable data class.
 */
package com.garrilin.switcher.model

data class RTCValidate(var inviteCodeValue: String, var name: String)
