/*
 * Four video size levels, whose declaration order fixes ordinals 0 (MOBILE) to 3 (FULL_HD).
 */
package com.garrilin.switcher.util.constants

enum class VideoSize {
    MOBILE, SD, HD, FULL_HD
}
