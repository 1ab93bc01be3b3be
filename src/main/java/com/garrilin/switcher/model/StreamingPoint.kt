package com.garrilin.switcher.model

/**
 * Streaming point model
 */
@Deprecated("Streaming points logic should be redeveloped")
data class StreamingPoint(val id: String, val roomId: String, val name: String, val url: String,
                          val type: String, val status: String)
