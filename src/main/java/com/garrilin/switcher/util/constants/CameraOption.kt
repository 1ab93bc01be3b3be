/*
 * Names the two camera choices, FRONT and REAR, as an enum.
 */
package com.garrilin.switcher.util.constants

enum class CameraOption{
    FRONT,
    REAR
}
