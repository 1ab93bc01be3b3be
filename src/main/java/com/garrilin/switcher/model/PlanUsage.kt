/*
 * Pairs minutes used with minutes left; neither value is computed from the other.
 */
package com.garrilin.switcher.model

import java.io.Serializable

data class PlanUsage(var minutesUsed: Double, var minutesLeft: Double) : Serializable
