/*
 * Callbacks for streaming point rows; every method takes a nullable StreamingPoint, so
 * implementations must handle a null item.
 */
package com.garrilin.switcher.interfaces

import com.garrilin.switcher.model.StreamingPoint

interface AdapterStreamingPointsButtonsListener {
    fun deleteStreamingPoint(item: StreamingPoint?)
    fun pullStreamingPoint(item: StreamingPoint?)
    fun toggleStreamingPointStatus(item: StreamingPoint?)
    fun shareStreamingPoint(item: StreamingPoint?)
}
