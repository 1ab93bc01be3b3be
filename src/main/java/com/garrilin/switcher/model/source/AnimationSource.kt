/*
 * Keeps a Room-stored animated overlay and plays it on the live output. addToLiveStream scales the
 * stored rectangle to the current output width and registers the animation file as an overlay
 * source keyed by uid. removeFromLiveStream either drops that overlay at once or first plays the
 * opposite animation and removes the overlay on a main-thread timer. Both paths go through
 * removeAndAddOverlayGifAnimation, which builds the overlay image and registers it through
 * newOverlayparamsAnim. removeFromAdapter deletes the animation files and the database row.
 */
package com.garrilin.switcher.model.source

import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.garrilin.switcher.R
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.model.SocialMediaComment
import com.garrilin.switcher.model.Source
import com.garrilin.switcher.model.Template
import com.garrilin.switcher.model.TemplateCombination
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.util.Helper
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.constants.AppConstants
import com.galleno.capture.VideoSourceAdditionalParameters
import com.galleno.capture.VideoSourceKind
import com.galleno.common.GlobalContext
import com.galleno.media.OverlayImage
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.Serializable
import java.util.Date

/**
 * Source with no audio or video stream of its own; it only adds an image overlay, and the uid is
 * the key of that overlay in the video source.
 */
@Entity
class AnimationSource: Source, Serializable {

    /**
     * Marked transient, so Java serialization skips this field.
     */
    @Transient
    private val TAG = AnimationSource::class.java.name
    @PrimaryKey(autoGenerate = true)
    private var uid: Long? = null
    /**
     * width, height, x and y are in the 1280-px-wide template space that addToLiveStream and
     * removeFromLiveStream scale; both methods throw if any of the four is null.
     */
    private var width: Int? = null
    private var height: Int? = null
    private var x: Int? = null
    private var y: Int? = null
    /**
     * Held as a URI string; previewSource parses it for the thumbnail.
     */
    private var lastFrame: String? = null
    /**
     * Animation shown when the source goes live; without an opposite file it loops.
     */
    private var filePath: String?  = null
    /**
     * Animation played once on removal; when set, both animations play once instead of looping.
     */
    private var filePathOpposite: String? = null
    /**
     * Used in milliseconds: the overlay is removed this long plus 300 ms after the opposite
     * animation starts.
     */
    private var animationDuration: Int? = null
    private var type: String? = null
    /**
     * Defaults to -1; only the first constructor sets it, the others leave the default.
     */
    private var backgroundSourceId: Long? = -1L
    private var overlay: Boolean = true
    private var userUpload: Boolean = false
    private var showOnDashboard: Boolean = true
    /**
     * Created on first use on the main looper and then reused for each delayed removal; Java
     * serialization skips it.
     */
    @Transient
    private var animationHandler: Handler? = null

    constructor(
        id: String?,
        fullscreen: Boolean,
        order: Int?,
        uid: Long?,
        width: Int?,
        height: Int?,
        x: Int?,
        y: Int?,
        lastFrame: String?,
        filePath: String?,
        filePathOpposite: String?,
        animationDuration: Int?,
        type: String?,
        backgroundSourceId: Long
    ): super(id, fullscreen, order) {
        this.uid = uid
        this.width = width
        this.height = height
        this.x = x
        this.y = y
        this.lastFrame = lastFrame
        this.filePath = filePath
        this.filePathOpposite = filePathOpposite
        this.animationDuration = animationDuration
        this.type = type
        this.backgroundSourceId = backgroundSourceId
        // Stamped with the current time on every construction.
        this.createdTimestamp = Date().time
    }

    /**
     * Builds a source for the UI with an activation flag, a location and an overlay flag;
     * backgroundSourceId stays -1.
     */
    @Ignore
    constructor(
        sourceId: String?,
        isFullscreenUi: Boolean,
        initialOrder: Int?,
        activated: Boolean,
        location: Rect?,
        uid: Long?,
        width: Int?,
        height: Int?,
        x: Int?,
        y: Int?,
        lastFrame: String?,
        filePath: String?,
        filePathOpposite: String?,
        animationDuration: Int?,
        type: String?,
        overlay: Boolean
    ): super(sourceId, isFullscreenUi, initialOrder, activated, location) {
        this.uid = uid
        this.width = width
        this.height = height
        this.x = x
        this.y = y
        this.lastFrame = lastFrame
        this.filePath = filePath
        this.filePathOpposite = filePathOpposite
        this.animationDuration = animationDuration
        this.type = type
        this.overlay = overlay
        this.createdTimestamp = Date().time
    }

    //    region GET & SET
    fun getUid(): Long? {
        return uid
    }

    fun setUid(uid: Long?) {
        this.uid = uid
    }

    fun getWidth(): Int? {
        return width
    }

    fun setWidth(width: Int?) {
        this.width = width
    }

    fun getHeight(): Int? {
        return height
    }

    fun setHeight(height: Int?) {
        this.height = height
    }

    fun getX(): Int? {
        return x
    }

    fun setX(x: Int?) {
        this.x = x
    }

    fun getY(): Int? {
        return y
    }

    fun setY(y: Int?) {
        this.y = y
    }

    fun getLastFrame(): String? {
        return lastFrame
    }

    fun setLastFrame(lastFrame: String?) {
        this.lastFrame = lastFrame
    }

    fun getFilePath(): String? {
        return filePath
    }

    fun setFilePath(filePath: String?) {
        this.filePath = filePath
    }

    fun getFilePathOpposite(): String? {
        return filePathOpposite
    }

    fun setFilePathOpposite(filePathOpposite: String?) {
        this.filePathOpposite = filePathOpposite
    }

    fun getAnimationDuration(): Int? {
        return animationDuration
    }

    fun setAnimationDuration(animationDuration: Int?) {
        this.animationDuration = animationDuration
    }

    fun getType(): String? {
        return type
    }

    fun setType(type: String?) {
        this.type = type
    }

    fun getBackgroundSourceId(): Long? {
        return backgroundSourceId
    }

    fun setBackgroundSourceId(backgroundSourceId: Long?) {
        this.backgroundSourceId = backgroundSourceId
    }

    fun getOverlay(): Boolean {
        return overlay
    }

    fun setOverlay(overlay: Boolean) {
        this.overlay = overlay
    }

    fun getUserUpload(): Boolean {
        return userUpload
    }

    fun setUserUpload(userUpload: Boolean) {
        this.userUpload = userUpload
    }

    fun getShowOnDashboard(): Boolean {
        return showOnDashboard
    }

    fun setShowOnDashboard(showOnDashboard: Boolean) {
        this.showOnDashboard = showOnDashboard
    }


    /**
     * Makes parameters at the overlay z-order and registers them with the activity's video source
     * under uid as the key. They are handed over before any image is attached;
     * removeAndAddOverlayGifAnimation adds the image to the returned object afterwards. Throws if
     * uid is null, so the row must have been saved and given an id first.
     */
    private fun newOverlayparamsAnim(): VideoSourceAdditionalParameters {
        Logger.log(TAG, "newOverlayparams: ${uid}", false)

        val overlayParameters = VideoSourceAdditionalParameters()
        overlayParameters.zOrder(AppConstants.Z_ORDER_OVERLAY)

        (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.setSource(
            VideoSourceKind.Overlay,
            uid!!.toString(),
            overlayParameters
        )
        return overlayParameters
    }
    /**
     * Copies size, position, last frame, type and overlay from the template; file paths, duration
     * and uid stay null, so nothing plays until they are set.
     */
    @Ignore
    constructor(template: Template) : this (template.id, template.fullscreen, 0, false, null, null,
        template.imageWidth, template.imageHeight, template.x, template.y, template.lastFrame,
        null, null, null, template.type, template.overlay)



    /**
     * The option argument is not read: every instance is fullscreen, type "combination", not an
     * overlay, and has no geometry.
     */
    @Ignore
    constructor(template: TemplateCombination.CombinationOption) : this (null, true, 0, false, null, null,
        null, null, null, null, null,
        null, null, null, "combination", false)



    /**
     * Gets a random 12-character id and type "comment"; geometry stays null.
     */
    @Ignore
    constructor(comment: SocialMediaComment, location: Rect?):
            this(sourceId = Helper.generateRandomString(12), isFullscreenUi = false,
                initialOrder = 0, activated = false, location = location,
                uid = null, width = null, height = null, x = null, y = null,
                lastFrame = null, filePath = null, filePathOpposite = null, animationDuration = null,
                type = "comment", overlay = true)


//    endregion

//  region USER INTERFACE

    override fun previewSource(previewView: View) {
        // The cast throws if the preview view is not an ImageView.
        val imageView = previewView as ImageView
        Logger.log(TAG, "previewSource lastFrame: $lastFrame", true)
        // With a null or blank lastFrame the view keeps whatever image it already shows.
        if ((lastFrame != null) && lastFrame!!.isNotBlank()) {
            imageView.setImageURI(Uri.parse(lastFrame!!))
        }

        if (adapterSourceUiChangesListener != null) {
            adapterSourceUiChangesListener!!.setSourceTypeIcon(R.drawable.ic_image_animation)
        }
    }

//  endregion

//  region LIVE STREAM

    override fun addAudioToLiveStream() {
        // Nothing
    }

    override fun removeAudioFromLiveStream() {
        // Nothing
    }

    override fun setAudioOnOrOff() {
    }

    override fun setVideoOnOrOff() {
    }

    override fun streamHasAudio(): Boolean {
        return false
    }

    override fun streamHasVideo(): Boolean {
        return false
    }

    /**
     * Returns zOrder unchanged whether or not an overlay was added.
     */
    override fun addToLiveStream(from: String, zOrder: Int): Int {
        super.addToLiveStream(from, zOrder)
        Logger.log(TAG, "addToLiveStream, adding the image to stream type: $type", true)
        Logger.log(TAG, "addToLiveStream, adding zOrder: $zOrder", true)
        Logger.log(TAG, "addToLiveStream, adding filePath: $filePath", true)

        // Template coordinates are based on a 1280 px wide output; scale them to the current stream width
        val outputScale: Float = (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.width().toFloat() / 1280f
        Logger.log(TAG, "addToLiveStream, outputScale: $outputScale", true)
        Logger.log(TAG, "addToLiveStream, original location: ${Rect(x!!, y!!, x!! + width!!, y!! + height!!)}", true)

        // Example: a 1920-px output gives a scale of 1.5, so x=100, y=50, width=200, height=100
        // becomes Rect(150, 75, 450, 225).
        val convertedX = (x!! * outputScale).toInt()
        val convertedY = (y!! * outputScale).toInt()
        val convertedRight = ((x!! + width!!) * outputScale).toInt()
        val convertedBottom = ((y!! + height!!) * outputScale).toInt()

        location = Rect(convertedX, convertedY, convertedRight, convertedBottom)
        Logger.log(TAG, "addToLiveStream, adding location: $location", true)

        // If filePath is null or the file is missing, nothing is added and activated is not
        // changed.
        filePath?.also { filePath ->
            val gifAnimation = File(filePath)
            if (gifAnimation.exists()) {
                removeAndAddOverlayGifAnimation(gifAnimation, location!!, false, animationDuration)
                activated = true
                adapterSourceUiChangesListener?.setActivated(this)
            }
        }



        return zOrder
    }

    override fun removeFromLiveStream() {
        super.removeFromLiveStream()
        // With an opposite animation, removal plays that animation once instead of removing the
        // overlay right away. In this branch the overlay is taken down by the delayed task that
        // removeAndAddOverlayGifAnimation schedules, or at once if the opposite file is missing.
        if (filePathOpposite != null) {
            // Same scaling as in addToLiveStream, so the exit animation covers the same rectangle
            // as the entry one.
            val outputScale: Float = (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.width().toFloat() / 1280f
            Logger.log(TAG, "addToLiveStream, outputScale: $outputScale", true)
            val convertedX = (x!! * outputScale).toInt()
            val convertedY = (y!! * outputScale).toInt()
            val convertedRight = ((x!! + width!!) * outputScale).toInt()
            val convertedBottom = ((y!! + height!!) * outputScale).toInt()

            location = Rect(convertedX, convertedY, convertedRight, convertedBottom)

            filePathOpposite?.also { filePathOpposite ->
                val gifAnimationOpposite = File(filePathOpposite)
                if (gifAnimationOpposite.exists()) {
                    removeAndAddOverlayGifAnimation(gifAnimationOpposite, location!!, true, animationDuration)
                } else {
                    try {
                        (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.removeSource(VideoSourceKind.Overlay, uid.toString())
                    } catch (exc: Exception) {
                        Logger.logError(TAG, "removeAndAddOverlayGifAnimation, cannot be removed exception: ", exc, true)
                    }
                }
            }
        } else {
            try {
                (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.removeSource(VideoSourceKind.Overlay, uid.toString())
            } catch (exc: Exception) {
                Logger.logError(TAG, "removeAndAddOverlayGifAnimation, cannot be removed exception: ", exc, true)
            }
        }

        // Cleared at once, even while the exit animation is still playing and waiting for its
        // delayed removal.
        location = null
        activated = false
        adapterSourceUiChangesListener?.setActivated(this)
    }

    /**
     * Registers the file as the overlay under uid through newOverlayparamsAnim, replacing nothing
     * by itself; removal happens only through the timer posted below or through removeSource
     * elsewhere.
     */
    private fun removeAndAddOverlayGifAnimation(gifAnimation: File, rect: Rect, removeOnAnimationEnd: Boolean, animationDuration: Int?) {

        Logger.log(TAG, "removeAndAddOverlayGifAnimation uid: $id")
        Logger.log(TAG, "removeAndAddOverlayGifAnimation rect: $rect")
        Logger.log(TAG, "removeAndAddOverlayGifAnimation removeOnAnimationEnd: $removeOnAnimationEnd")
        // Pass the input stream to the overlay image
        val imageInputStream = FileInputStream(gifAnimation)
        val gifImageBuf = BufferedInputStream(imageInputStream)

        val overlayImage = OverlayImage()
        overlayImage.location(rect)
        overlayImage.stream(gifImageBuf)
        // The choice follows the presence of an opposite file, not which file is being played:
        // with no opposite the animation loops at 20 fps; with one, entry and exit each play once
        // at 30 fps.
        if (filePathOpposite == null) {
            overlayImage.loop(true)
            overlayImage.framerate(20)
        } else {
            overlayImage.loop(false)
            overlayImage.framerate(30)
        }


        val emptyOverlayParameters2: VideoSourceAdditionalParameters = newOverlayparamsAnim()

        emptyOverlayParameters2.overlayImages(ArrayList())
        emptyOverlayParameters2.overlayImages().add(overlayImage)

        // When the flag is set but the duration is null, no timer is posted and the overlay stays
        // up.
        if (removeOnAnimationEnd && animationDuration != null) {
            Logger.log(TAG, "removeAndAddOverlayGifAnimation, gif is opposite and needs to be removed at the end")
            if (animationHandler == null) {
                animationHandler = Handler(Looper.getMainLooper())
            }

            // Example: a duration of 2000 removes the overlay after 2300 ms. Errors while removing
            // are only logged.
            animationHandler!!.postDelayed(object: Runnable {
                override fun run() {
                    try {
                        (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.removeSource(VideoSourceKind.Overlay, uid.toString())
                    } catch (exc: Exception) {
                        Logger.logError(TAG, "removeAndAddOverlayGifAnimation, cannot be removed exception: ", exc, true)
                    }
                }
            }, (animationDuration + 300).toLong())
        }
    }



    /**
     * Throws if the activity has no overlayParameters2.
     */
    private fun getOverlayParam() : VideoSourceAdditionalParameters {
        return (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters2!!

    }




    /**
     * Files are deleted first; a failed deletion is logged and the method goes on, so the database
     * row and the adapter entry are removed anyway.
     */
    override fun removeFromAdapter() {
        try {
            filePath?.also { File(it).delete() }
        } catch (exc: Exception) {
            Logger.logError(TAG, "cannot delete $filePath", true)
        }

        try {
            filePathOpposite?.also { File(it).delete() }
        } catch (exc: Exception) {
            Logger.logError(TAG, "cannot delete $filePathOpposite", true)
        }


        AppController.databaseInstance.animationsSourceDao().delete(this)
        super.removeFromAdapter()
    }
//  endregion

    override fun toString(): String {
        // Leaves out backgroundSourceId, overlay, userUpload and showOnDashboard.
        return "ImageSource(TAG='$TAG', uid=$uid, width=$width, height=$height, x=$x, y=$y, lastFrame=$lastFrame, filePath=$filePath, filePathOpposite=$filePathOpposite, animationDuration=$animationDuration, type=$type)"
    }

}
