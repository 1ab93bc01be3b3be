/*
 * Callbacks a sources adapter uses to ask its host to change the interface for a Source. These
 * cover fullscreen list membership, the delete dialog, activation, the combination mark, icons,
 * the name, and the audio or video state of stream sources.
 */
package com.garrilin.switcher.interfaces

import com.garrilin.switcher.model.Source
import com.garrilin.switcher.model.source.StreamSource
import com.garrilin.switcher.model.source.VonageSource

/**
 * Interface for the ui changes received from the sources adapter
 */

interface AdapterSourceUiChangesListener {
    /**
     * zOrder defaults to null, so callers may add a source without giving a stacking position.
     */
    fun addToFullscreenSourceList(source: Source, zOrder: Int? = null)
    fun removeFromFullscreenSourceList(source: Source)
    fun showDeleteDialog(source: Source)
    fun removeSourceFromAdapter(source: Source)
    fun setActivated(source: Source)
    fun setCombinationMark(source: Source)
    fun showCameraSwitchIcon()
    fun setSourceTypeIcon(resource: Int)
    fun setAudioOnOrOff(source: StreamSource)
    fun setVideoOnOrOff(source: StreamSource)
    fun changeName(source: Source)
    fun isLastVonageAudioStream(vonageSource: VonageSource): Boolean
}
