/*
 * Models a layout template: a TemplateCombination holds CombinationOption variants, each listing
 * Combination rectangles placed by x, y, width, height and zOrder. Only Combination is a Room
 * entity and Serializable, and its sourceId is stored in a column named combinationSourceId. Its
 * source, selected and overlayImage fields are transient, so Java serialization skips them.
 */
package com.garrilin.switcher.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.galleno.media.OverlayImage
import java.io.Serializable

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor.
 */
data class TemplateCombination(
    var id: String? = null,
    var type: String? = null,
    var createdOn: Long = 0,
    var position: Int = 0,
    var options: List<CombinationOption>? = null,
    var backgroundSourceId: Long? = null
) {
    data class CombinationOption(
        var numberOfStreams: Int? = null,
        var url: String? = null,
        var hasBackground: Boolean = false,
        var optionLayoutList: List<Combination>? = null
    )

    /**
     * Contains the layout coordinates and options (selected ids, layers, background images).
     */
    @Entity
    data class Combination(
        @PrimaryKey(autoGenerate = true) var id: Long? = null,
        var width: Int = 0,
        var name: String? = null,
        var height: Int = 0,
        var x: Int = 0,
        var y: Int = 0,
        @ColumnInfo(name = "combinationSourceId") var sourceId: Long? = null,
        var backgroundFilePath: String? = null,
        var zOrder: Int = 0,
        @Transient var source: Source? = null,
        @Transient var selected: Boolean = false,
        @Transient var overlayImage: OverlayImage? = null,
    ) : Serializable
}
