/*
 * Four mutable String fields, Serializable so an instance can be written as one object.
 */
package com.garrilin.switcher.model

import java.io.Serializable

data class InstagramResponse(var code : String, var status : String, var step : String, var username : String): Serializable
