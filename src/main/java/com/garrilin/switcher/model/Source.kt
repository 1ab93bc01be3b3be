/*
 * Base class for switcher sources, keeping serializable identity (id, fullscreen, order,
 * timestamp) apart from transient screen and mixing state. calculatePosition fits a video into a
 * target rectangle by filling it and trimming the overflowing dimension evenly.
 * addOrChangeLocationToSource applies that placement to the matching entry of the main activity's
 * video source and returns a status string. The SourceActionsInterface actions are mostly no-ops
 * or minimal defaults here. delete and removeFromAdapter guard or tear down activated sources.
 */
package com.garrilin.switcher.model

import android.graphics.Rect
import android.view.View

import com.garrilin.switcher.R
import com.garrilin.switcher.interfaces.AdapterSourceUiChangesListener
import com.garrilin.switcher.interfaces.SourceActionsInterface
import com.garrilin.switcher.model.source.CombinationSource
import com.garrilin.switcher.model.source.ImageSource
import com.garrilin.switcher.model.source.StreamSource
import com.garrilin.switcher.model.source.VonageSource
import com.garrilin.switcher.ui.activity.BaseActivity
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.util.Logger
import com.galleno.capture.VersatileVideoSource
import com.galleno.capture.VideoSourceAdditionalParameters
import com.galleno.capture.VideoSourceKind
import com.galleno.common.GlobalContext
import com.galleno.media.OverlayImage

import java.io.Serializable

abstract class Source(id: String?, fullscreen: Boolean, order: Int?) : SourceActionsInterface, Serializable, Cloneable {

    @Transient
    private val TAG = Source::class.java.name

    var id: String? = id

    var fullscreen = fullscreen

    var createdTimestamp:Long = 0

    var order: Int? = order

    /**
     * this is the real location of the source on screen (rect)
     * */
    @Transient
    var location: Rect? = null

    /**
     * Set by addToLiveStream and handed to the mixer in addOrChangeLocationToSource.
     */
    @Transient
    var zOrder: Int = 0

    @Transient
    var adapterSourceUiChangesListener: AdapterSourceUiChangesListener? = null

    /**
     * While true, delete refuses with a dialog, and removeFromAdapter also takes the source out of
     * the live stream and audio.
     */
    @Transient
    var activated = false

    /**
     * Cleared by removeFromLiveStream, which then passes this source to the listener so the UI can
     * update.
     */
    @Transient
    @Suppress("CanBeVal")
    var combinationMark: String? = null

    @Transient
    @Suppress("CanBeVal")
    var combinationMarkPreparing: String? = null

    @Transient
    var frameOverlayImage: OverlayImage? = null

    @Transient
    var changeOnlyCombinationMark = false

    @Transient
    var changeOnlyName = false

    constructor(id: String?, fullscreen: Boolean, order: Int?, activated: Boolean, location: Rect?) : this(id, fullscreen, order) {
        this.location = location
        this.activated = activated
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the same location Rect, listener
     * and overlay references.
     */
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * With a null target, the full frame of the main activity's videoSource is used. Example:
     * target 1280x720 (ratio 1.78) and video 640x640 (ratio 1.0) take the second branch. scale =
     * 1280/640 = 2.0 and cropSize = (640*2 - 720)/2/2 = 140, so 140 video rows are trimmed at top
     * and bottom, and the remaining 360 rows scale to 720. Equal ratios set no crop.
     */
    fun calculatePosition(videoWidth: Int, videoHeight: Int, targetLocation: Rect?): VideoSourceAdditionalParameters {
        val videoSourceAdditionalParameters = VideoSourceAdditionalParameters()
        var rect = targetLocation
        if (rect == null) {
            rect = Rect(0, 0, (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.width(),
                    (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.height())
        }
        // The division is in Double, so a zero-height rect yields Infinity or NaN instead of
        // throwing.
        val locationAspectRatio: Double = rect.width() * 1.0 / rect.height() * 1.0
        val videoAspectRatio: Double = videoWidth * 1.0 / videoHeight * 1.0

        Logger.log(TAG, "calculatePosition location: $rect")
        Logger.log(TAG, "calculatePosition video size: $videoWidth x $videoHeight")
        Logger.log(TAG, "calculatePosition locationAspectRatio: $locationAspectRatio")
        Logger.log(TAG, "calculatePosition videoAspectRatio: $videoAspectRatio")

        videoSourceAdditionalParameters.location(rect)
        // When the target is narrower than the video, the height is scaled to fill and the surplus
        // width is split between left and right. Both crop values are in unscaled video pixels.
        // Example: target 720x1280 and video 1280x720 give scale 1.78 and cropSize 437.
        if (locationAspectRatio < videoAspectRatio) {
            val scale: Double = rect.height() * 1.0 / videoHeight * 1.0
            val cropSize = ((videoWidth * scale - rect.width()) / 2 / scale).toInt()
            videoSourceAdditionalParameters.crop(Rect(cropSize, 0, cropSize, 0))
        } else if (locationAspectRatio > videoAspectRatio) {
            val scale: Double = rect.width() * 1.0 / videoWidth * 1.0
            val cropSize = ((videoHeight * scale - rect.height()) / 2 / scale).toInt()
            videoSourceAdditionalParameters.crop(Rect(0, cropSize, 0, cropSize))
        }
        return videoSourceAdditionalParameters
    }

    /**
     * Combination sources and image sources flagged useAsFullscreen always count as fullscreen.
     * With no location, only stream sources do. Otherwise the location must match exactly 0,0 to
     * the output width and height.
     */
    fun isSourceFullscreen(): Boolean {
        Logger.log(TAG, "DebugMix $id wqisSourceFullscreen: $location")

        if(this is CombinationSource || (this is ImageSource && useAsFullscreen)) {
            return true
        } else if (location == null) {
            return this is StreamSource
        } else if (location!!.left != 0 || location!!.right != (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.width() || location!!.top != 0 || location!!.bottom != (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.height()) {
            return false
        }
        return true
    }

    /**
     * An activated source or a combination still preparing gets an informational dialog instead.
     * Otherwise confirmation is delegated to the listener, and nothing happens if no listener is
     * attached.
     */
    override open fun delete() {
        Logger.log(TAG, "delete source, source: $this")

        if(activated) {
            (GlobalContext.mainActivity as BaseActivity).showOkDialog(GlobalContext.mainActivity.getString(R.string.delete_source), GlobalContext.mainActivity.getString(R.string.cannot_delete_source))
        } else if(this is CombinationSource && combinationPreparing) {
            (GlobalContext.mainActivity as BaseActivity).showOkDialog(GlobalContext.mainActivity.getString(R.string.delete_source), GlobalContext.mainActivity.getString(R.string.cannot_delete_combination))
        } else {
            Logger.log(TAG, "delete source, showing dialog")
            adapterSourceUiChangesListener?.showDeleteDialog(this)
        }
    }

    override fun previewSource(previewView: View) {
        // do nothing here
    }

    /**
     * Only records the z-order and returns it unchanged; subclasses override this to do the actual
     * mixing.
     */
    override open fun addToLiveStream(from: String, zOrder: Int): Int {
        this.zOrder = zOrder
        return zOrder
    }

    override fun removeFromLiveStream() {
        this.combinationMark = null
        adapterSourceUiChangesListener?.setCombinationMark(this)
    }

    override open fun addAudioToLiveStream() {
        // do nothing here
    }

    override open fun removeAudioFromLiveStream() {
        // do nothing here
    }

    override open fun setAudioOnOrOff() {
        // do nothing here
    }

    override open fun setVideoOnOrOff() {
        // do nothing here
    }

    override open fun streamHasAudio(): Boolean {
        return false
    }

    override open fun streamHasVideo(): Boolean {
        return false
    }

    override open fun switchCamera() {
        // do nothing here
    }

    /**
     * Removal from the adapter happens first, then live video and audio are removed through the
     * overridable methods, but only if the source is activated.
     */
    override open fun removeFromAdapter() {
        adapterSourceUiChangesListener?.removeSourceFromAdapter(this)

        if(activated) {
            removeFromLiveStream()
            removeAudioFromLiveStream()
        }
    }

    /**
     * Returns "mixing_not_exists" when the video source has no entry for this kind and id. It
     * returns "mixing_exists_change_location" after moving an entry, and
     * "mixing_exists_same_location" when the placement already matches.
     */
    fun addOrChangeLocationToSource(videoSourceKind: VideoSourceKind, id: String, source: Source, location: Rect?, zOrder: Int, width: Int, height: Int): String {
        val vonageSourceFromActivity: VersatileVideoSource.SourceState? = (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.getSource(videoSourceKind, id)

        var newLocation = calculatePosition(
                width,
                height,
                location)


        if(newLocation == null)  {
            newLocation = calculatePosition(
                    width,
                    height,
                    Rect(0, 0, (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.width(),
                            (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.height()))
        }

        Logger.log(TAG, "addOrChangeLocationToSource DebugMix " + id + " newLocation: " + newLocation.location())
        // This is stored before the lookup result is checked, so even the not-exists case keeps
        // the computed placement.
        this.location = newLocation.location()


        if (vonageSourceFromActivity == null) {
            Logger.log(TAG, "addOrChangeLocationToSource - add vonage source id: $id")
            return "mixing_not_exists"
        } else {
            // Kotlin != calls Rect.equals, so coordinates are compared rather than object
            // identity.
            if (vonageSourceFromActivity.parameters.location() != newLocation.location()) {
                Logger.log(TAG, "addOrChangeLocationToSource - changeposition zOrder:$zOrder id: $id old: ${vonageSourceFromActivity.parameters?.location()}, new: $newLocation")
                vonageSourceFromActivity.parameters.location(newLocation.location())
                // The crop is only refreshed when the location differs. A changed crop at an
                // unchanged location is not applied.
                if (vonageSourceFromActivity.parameters.crop() != newLocation.crop()) {
                    vonageSourceFromActivity.parameters.crop(newLocation.crop())
                }
                // The moved entry gets zOrder + 1, while the unchanged-location branch below sets
                // zOrder as given.
                vonageSourceFromActivity.parameters.zOrder(zOrder + 1)

                if (source is VonageSource) {
                }
                return "mixing_exists_change_location"
            } else {
                Logger.log(TAG, "addOrChangeLocationToSource DebugMix $id - vonage source on same location, do nothing")
                vonageSourceFromActivity.parameters.zOrder(zOrder)
                return "mixing_exists_same_location"
            }
        }
    }

}
