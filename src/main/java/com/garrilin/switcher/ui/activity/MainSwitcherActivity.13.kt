package com.garrilin.switcher.ui.activity

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrilin.switcher.R
import com.garrilin.switcher.adapter.SourceAdapter
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.interfaces.CommonFunctionsListener
import com.garrilin.switcher.interfaces.ItemsReorderListener
import com.garrilin.switcher.interfaces.VonageListener
import com.garrilin.switcher.model.Source
import com.garrilin.switcher.model.Theme
import com.garrilin.switcher.model.source.CombinationSource
import com.garrilin.switcher.model.source.ImageSource
import com.garrilin.switcher.model.source.StreamSource
import com.garrilin.switcher.model.source.VonageSource
import com.garrilin.switcher.ui.fragment.NotesFragment
import com.garrilin.switcher.util.Logger
import com.takusemba.spotlight.OnTargetListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.Target
import com.takusemba.spotlight.effet.RippleEffect
import com.takusemba.spotlight.shape.Circle
import com.galleno.capture.VersatileVideoSource
import com.galleno.capture.VideoSourceAdditionalParameters
import com.galleno.capture.VideoSourceKind
import com.galleno.common.GlobalContext
import com.galleno.media.OverlayImage

class MainSwitcherActivity : BaseActivity(), CommonFunctionsListener, ItemsReorderListener, VonageListener, AdapterListener {

    val TAG = MainSwitcherActivity::class.java.name

    private lateinit var sourceLiveAdapter: SourceAdapter

    private var second: View? = null

    lateinit var spotlight: Spotlight

    private var videoSource: VersatileVideoSource? = null

    private val fullscreenSourcesInTheMix = ArrayList<Source>()

    private var selectedCombination: CombinationSource? = null

    private var activeCombination: CombinationSource? = null

    private var overlayParameters0: VideoSourceAdditionalParameters? = null
    private var overlayParameters1: VideoSourceAdditionalParameters? = null
    private var overlayParameters2: VideoSourceAdditionalParameters? = null
    private var overlayParametersNames: VideoSourceAdditionalParameters? = null

    private var notesFragment: NotesFragment? = null

    /**
     * Two targets are shown in order, the camera name and then the start button. Any exception,
     * including a null second view, skips the tutorial silently.
     */
    fun tutorialPrepareToGoLive() {
        try {
            val firstTutorialItemTarget = Target.Builder()
                    .setAnchor(findViewById<RecyclerView>(R.id.switcher_sources_live_recycler)
                            .findViewById<TextView>(R.id.item_template_player_camera_name))
                    .setShape(Circle(200f))
                    .setEffect(RippleEffect(100f, 300f, Color.WHITE))
                    .setOverlay(second!!)
                    .setOnTargetListener(object : OnTargetListener {
                        override fun onStarted() {
                            findViewById<TextView>(R.id.target_description).text = getString(R.string.tutorial_item_template_player_camera_name)
                        }

                        override fun onEnded() {
                        }
                    })
                    .build()

            val secondTutorialItemTarget = Target.Builder()
                    .setAnchor(findViewById<ImageView>(R.id.start_streaming_button))
                    .setShape(Circle(100f))
                    .setEffect(RippleEffect(100f, 200f, Color.WHITE))
                    .setOverlay(second!!)
                    .setOnTargetListener(object : OnTargetListener {
                        override fun onStarted() {
                            findViewById<TextView>(R.id.target_description).text = getString(R.string.tutorial_start_streaming_button)
                        }

                        // The settings menu is scrolled back to the top only after the last target
                        // ends, and only then is the finish tracked.
                        override fun onEnded() {
                            findViewById<ScrollView>(R.id.switcher_settings_menu_wrapper).scrollTo(0, 0)
                            FirebaseAnalyticsTracker.trackTutorialFinished(this@MainSwitcherActivity)
                        }
                    })
                    .build()

            // create spotlight
            spotlight = Spotlight.Builder(this)
                    .setTargets(firstTutorialItemTarget, secondTutorialItemTarget)
                    .setBackgroundColor(Color.parseColor("#BF000000"))
                    .setDuration(300L)
                    .setAnimation(DecelerateInterpolator(0.2f))
                    .build()

            // start it
            spotlight.start()
        } catch (e: Exception) {
            // errors while building or showing the tutorial are ignored
        }
    }

    fun addOverlayStaticBitmaps(imageSources: List<Source?>, overlayParameters: VideoSourceAdditionalParameters?) {
        Logger.log(TAG, "addOverlayStaticBitmap imageSources size: ${imageSources.size}")
        Logger.log(TAG, "addOverlayStaticBitmap imageSources: $imageSources")
        val images = ArrayList<OverlayImage>()
        if (!overlayParameters?.overlayImages().isNullOrEmpty()) {
            for (i in 0 until overlayParameters!!.overlayImages().size) {
                overlayParameters.overlayImages()[i]?.pixelData(null, 0, 0)
            }
        }

        imageSources.forEach {
            // Every entry must be an ImageSource; a null or any other kind throws a
            // ClassCastException here.
            val imageSource = it as ImageSource
            val bitmap = BitmapFactory.decodeFile(imageSource.filePath!!)
            bitmap?.apply {
                // Four bytes per pixel, e.g. a 1920x1080 bitmap needs 1920*1080*4 = 8,294,400
                // bytes.
                val bufferSize = this.width * this.height * 4
                val buffer = GlobalContext.lockBuffer(bufferSize)
                if (buffer != null) {
                    // The size is set on the locked buffer before the pixels are copied into it.
                    buffer.ActualSize(bufferSize)
                    this@apply.copyPixelsToBuffer(buffer.Buffer())
                    val image = OverlayImage()
                    image.location(it.location)
                    image.pixelData(buffer, this@apply.width, this@apply.height)
                    images.add(image)
                    imageSource.setOverlayImage(image)
                    // The buffer and bitmap are released only after pixelData has taken them;
                    // neither is used again in this loop.
                    buffer.Release()
                    this@apply.recycle()
                }
            }

            // The location is cleared even when decoding fails or no buffer is locked, so such a
            // source gets no image.
            it.location = null
        }
        // A null overlayParameters throws here, only after all bitmaps have been decoded.
        overlayParameters!!.overlayImages(images)
    }

    fun removeOverlayStaticBitmaps(imageSources: List<Source?>, overlayParameters: VideoSourceAdditionalParameters?, id: String) {
        Logger.log(TAG, "removeOverlayStaticBitmaps overlayParameters size ${overlayParameters!!.overlayImages()?.size}")
        Logger.log(TAG, "removeOverlayStaticBitmaps overlayParameters id $id")
        Logger.log(TAG, "removeOverlayStaticBitmaps images for removing size ${imageSources.size}")

        imageSources.forEach {
            val imageSource = it as ImageSource
            if (imageSource.getOverlayImage() != null) {
                // Returns -1 when the source's image is no longer in this list, and then nothing
                // is removed.
                val imagePositionInTheList = overlayParameters.overlayImages()?.indexOf(imageSource.getOverlayImage())
                Logger.log(TAG, "removeOverlayStaticBitmaps imagePositionInTheList $imagePositionInTheList")
                if (overlayParameters.overlayImages() != null
                        && imagePositionInTheList != null
                        && imagePositionInTheList >= 0) {
                    // Pixel data is cleared before the image leaves the list.
                    overlayParameters.overlayImages()
                            ?.get(imagePositionInTheList)?.pixelData(null, 0, 0)
                    overlayParameters.overlayImages()?.removeAt(imagePositionInTheList)
                }
                // Any source that had an overlay image is marked inactive, even if its image was
                // not found in the list.
                it.activated = false
            }
        }

        // The overlay source is removed only when it exists and no images remain; otherwise the
        // shortened list is set again.
        if (videoSource!!.sourceExist(VideoSourceKind.Overlay, (GlobalContext.mainActivity as MainSwitcherActivity).getSourceIdFromOverlayParams(overlayParameters))
                && overlayParameters.overlayImages().isNullOrEmpty()) {
            Logger.log(TAG, "removeOverlayStaticBitmaps command remove source")
            videoSource!!.removeSource(VideoSourceKind.Overlay, (GlobalContext.mainActivity as MainSwitcherActivity).getSourceIdFromOverlayParams(overlayParameters))
        } else {
            Logger.log(TAG, "removeOverlayStaticBitmaps command update source")
            // Setting the same list again pushes the removals to the overlay.
            overlayParameters.overlayImages(overlayParameters.overlayImages())
        }
    }

    fun addOverlayStaticBitmapsFrames(imageSources: List<Source?>, overlayParameters: VideoSourceAdditionalParameters?) {
        Logger.log(TAG, "addOverlayStaticBitmapsFrames imageSources size: ${imageSources.size}")
        Logger.log(TAG, "addOverlayStaticBitmapsFrames imageSources: $imageSources")
        // Frames are added to the existing images instead of replacing them.
        val images = overlayParameters!!.overlayImages()
        // One stream is opened per call and shared by every frame image added below.
        val stream = GlobalContext.context.resources.openRawResource(R.raw.frame)
        imageSources.forEach {
            Logger.log(TAG, "addOverlayStaticBitmapsFrames location: ${it!!.location}")
            val image = OverlayImage()
            image.location(it.location)
            image.stream(stream)
            images.add(image)
            it.setFrameOverlayImage(image)
        }
        overlayParameters.overlayImages(images)
    }

    fun reloadSourceNameAndTheme(streamSource: StreamSource, theme: Theme) {
        val position = sourceLiveAdapter.items.indexOfFirst { it.getId() == streamSource.getId() }
        // The flag is set before notifying, so the adapter sees it during the rebind.
        streamSource.changeOnlyName = true
        sourceLiveAdapter.notifyItemChanged(position, streamSource)
        // When a combination is active, only its stream sources get their names refreshed, and the
        // fullscreen list is skipped.
        if (activeCombination != null) {
            activeCombination!!.getCombinations()!!.forEach {
                val source = it.getSource()
                if (source is StreamSource) {
                    // Removing and then re-adding the name redraws it with the updated name and
                    // theme.
                    source.removeNameFromCombination()
                    source.addNameToCombination()
                }
            }
        } else {
            fullscreenSourcesInTheMix.forEach {
                if (it is StreamSource) {
                    it.removeNameFromCombination()
                    it.addNameToCombination()
                }
            }
        }

        Logger.log(TAG, "reloadSourceNameAndTheme selectedCombination $selectedCombination")
        Logger.log(TAG, "reloadSourceNameAndTheme fullscreenSourcesInTheMix.size ${fullscreenSourcesInTheMix.size}")
    }

    fun reloadNotes() {
        notesFragment?.reloadNotes()
    }

    override fun onStreamDestroyed(id: String, streamId: String?) {
    }

    fun isAudioSourceActivated(audioSourceId: String): Boolean {
        return if (sourceLiveAdapter.items.isEmpty()) {
            false
        } else {
            sourceLiveAdapter.items
                    .filter { it is VonageSource
                            && it.getAudioStreamUniqueId() == audioSourceId
                            && it.activated }
                    .isNotEmpty()
        }
    }

    /**
     * Compares against the fields of GlobalContext.mainActivity and takes the first match. Any of
     * the four fields that is still null when its check is reached throws. Parameters that match
     * none, including null, map to the frames id.
     */
    fun getSourceIdFromOverlayParams(overlayParam: VideoSourceAdditionalParameters?): String = when {
        overlayParam == (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters0!! ->
            "main_overlay_behind_0"
        overlayParam == (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters1!! ->
            "main_overlay_behind_1"
        overlayParam == (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters2!! ->
            "main_overlay_in_front"
        overlayParam == (GlobalContext.mainActivity as MainSwitcherActivity).overlayParametersNames!! ->
            "main_overlay_names"
        else -> {
            "main_overlay_frames"
        }
    }
}
