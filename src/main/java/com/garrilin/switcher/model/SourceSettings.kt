/*
 * Holds a drawing description as plain mutable data: an optional duration, lists of circles,
 * lines, rectangles and text items, a canvas and a bounding box given by two corners. Every nested
 * class implements Serializable, so the whole tree can pass through Java serialization as one
 * object.
 */
package com.garrilin.switcher.model

import java.io.Serializable
import java.util.ArrayList

/**
 * Every field defaults to null, so readers must handle each absent section; the lists are declared
 * as ArrayList because that type is itself Serializable.
 */
data class SourceSettings(
    var durationInMs: Long? = null,
    var circle: ArrayList<AnimationCircle>? = null,
    var line: ArrayList<AnimationLine>? = null,
    var rect: ArrayList<AnimationRectangle>? = null,
    var text: ArrayList<AnimationText>? = null,
    var canvas: AnimationCanvas? = null,
    var boundingBox: BoundaryBox? = null
) : Serializable {
    data class AnimationCircle(
        var label: String,
        var x: Int,
        var y: Int,
        var radius: Int,
        var color: String
    ) : Serializable

    data class AnimationLine(
        var label: String,
        var sx: Int,
        var sy: Int,
        var dx: Int,
        var dy: Int,
        var direction: Int,
        var color: String
    ) : Serializable

    data class AnimationRectangle(
        var label: String,
        var x: Int,
        var y: Int,
        var direction: Int,
        var width: Int,
        var height: Int,
        var color: String
    ) : Serializable

    /**
     * Text items carry separate label styling alongside the styling of the text body.
     */
    data class AnimationText(
        var labelText: String,
        var labelColor: String,
        var labelBackColor: String,
        var x: Int,
        var y: Int,
        var direction: Int,
        var height: Int,
        var text: String,
        var font: String,
        var align: String,
        var color: String,
        var backColor: String,
        var opacity: Int,
        var fontSize: Int,
        var fontName: String,
        var width: Int
    ) : Serializable

    data class AnimationCanvas(var width: Int, var height: Int, var color: String) : Serializable

    data class BoundaryBoxPosition(var x: Int, var y: Int) : Serializable

    /**
     * The two corners are stored independently; nothing here checks their relative order.
     */
    data class BoundaryBox(
        var top_left: BoundaryBoxPosition,
        var bottom_right: BoundaryBoxPosition
    ) : Serializable
}
