/*
 * Carries a name, a type and a nullable rtmp value that defaults to an empty string.
 */
package com.garrilin.switcher.model

@Deprecated("Streaming points logic should be redeveloped")
data class StreamingPointCreateData(val name: String, val type: String, val rtmp: String? = "")
