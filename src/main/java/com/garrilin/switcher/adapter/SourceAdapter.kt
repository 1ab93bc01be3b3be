/*
 * Binds a list of Source items to RecyclerView rows that preview a stream, image, animation,
 * combination or sound. onBindViewHolder takes one of three paths: a quick refresh of only the
 * combination marks, a quick refresh of only a stream's name, or a full bind. The full bind resets
 * the shared views, attaches a UI-change listener to the item, creates an OpenTok publisher or
 * subscriber for a VonageSource that has none yet, and sets the click listeners. The activity's
 * zOrderCounter is shared state, incremented just before each use when a renderer is built, when a
 * publisher's stream starts, when a combination is added automatically, and on a solo click.
 * clickSolo and activateOrDeactivate are internal so the click listener classes can call back into
 * the adapter.
 */
package com.garrilin.switcher.adapter

import android.app.Dialog
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.opentok.android.BaseVideoRenderer
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.opentok.android.SubscriberKit
import com.garrilin.switcher.R
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.interfaces.AdapterSourceUiChangesListener
import com.garrilin.switcher.interfaces.VonageListener
import com.garrilin.switcher.model.Source
import com.garrilin.switcher.model.source.AnimationSource
import com.garrilin.switcher.model.source.CombinationSource
import com.garrilin.switcher.model.source.ImageSource
import com.garrilin.switcher.model.source.SoundSource
import com.garrilin.switcher.model.source.StreamSource
import com.garrilin.switcher.model.source.VonageSource
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.ui.fragment.ChangeNameFragment
import com.garrilin.switcher.util.Helper
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.vonage.CustomVideoRender
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * items is read by position on every bind, so any change to it must be followed by a notify call.
 * mainSwitcherActivity supplies the context, colors, fragment hosting, zOrderCounter and the
 * active and selected combinations. vonageListener is optional and only receives newly built
 * publishers and subscribers.
 */
class SourceAdapter(
    val items: ArrayList<Source>,
    val mainSwitcherActivity: MainSwitcherActivity,
    private val vonageListener: VonageListener?,
    val adapterListener: AdapterListener
) : androidx.recyclerview.widget.RecyclerView.Adapter<SourceAdapter.ViewHolder>() {

    internal val TAG = SourceAdapter::class.java.name
    /**
     * Loaded once per adapter, so every row that shows a preparing combination runs this same
     * Animation instance.
     */
    private val animationBlink: Animation = AnimationUtils.loadAnimation(mainSwitcherActivity, R.anim.blink)


    /**
     * The count is the live size of items, with no filtering or header rows.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the root's layout params are resolved.
        val view = LayoutInflater.from(mainSwitcherActivity).inflate(R.layout.item_source, parent, false)
        return ViewHolder(view)
    }

    /**
     * Looks up every child view once per holder, so binds never search the view tree again.
     */
    class ViewHolder(item: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(item) {
        val item_template_wrapper = item.findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.item_template_wrapper)
        val item_template_image = item.findViewById<ImageView>(R.id.item_template_image)
        /**
         * The cast fails when the holder is created if the view with this id is not a SurfaceView.
         * Non-Vonage streams and publishers preview into this view.
         */
        val item_template_surface_view = item.findViewById<View>(R.id.item_template_surface_view) as SurfaceView
        val item_template_texture_view = item.findViewById<TextureView>(R.id.item_template_texture_view)
        val item_template_activated = item.findViewById<View>(R.id.item_template_activated)
        val item_template_player_camera_name = item.findViewById<TextView>(R.id.item_template_player_camera_name)
        val item_template_image_type = item.findViewById<ImageView>(R.id.item_template_image_type)

        val item_template_image_camera_switch = item.findViewById<ImageView>(R.id.item_template_image_camera_switch)

        val item_template_image_use_audio_wrapper = item.findViewById<LinearLayout>(R.id.item_template_image_use_audio_wrapper)
        val item_template_image_use_audio_image = item.findViewById<ImageView>(R.id.item_template_image_use_audio_image)

        val item_template_image_use_video_wrapper = item.findViewById<LinearLayout>(R.id.item_template_image_use_video_wrapper)
        val item_template_image_use_video_image = item.findViewById<ImageView>(R.id.item_template_image_use_video_image)
        val item_template_image_delete = item.findViewById<ImageView>(R.id.item_template_image_delete)

        /**
         * Hosts the publisher's view, which is added in onStreamCreated. A non-Vonage stream bind
         * empties it again.
         */
        val item_template_vonage_renderer = item.findViewById<FrameLayout>(R.id.item_template_vonage_renderer)

        /**
         * The mark and the preparing mark are shown independently; setCombinationMark hides each
         * one when its text is null or blank.
         */
        val item_template_combination_mark = item.findViewById<TextView>(R.id.item_template_combination_mark)
        val item_template_combination_mark_preparing = item.findViewById<TextView>(R.id.item_template_combination_mark_preparing)
        val item_template_sound_name = item.findViewById<TextView>(R.id.item_template_sound_name)
    }

    /**
     * Quick refreshes are chosen by one-shot flags on the item. Any other bind is a full bind,
     * because a holder may last have shown a different source type and all of its views and
     * listeners must be reset.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val selectedItem = items.get(holder.adapterPosition)

        // The flag is cleared after use, so the next bind of this item is a full bind again. The
        // quick path keeps the listeners and preview from the last full bind of this holder.
        if (selectedItem.changeOnlyCombinationMark) {
            Logger.log(TAG, "selectedItem changeOnlyCombinationMark")
            setCombinationMark(holder, selectedItem)
            selectedItem.changeOnlyCombinationMark = false
        } else
            if (selectedItem is StreamSource && selectedItem.changeOnlyName) {
                Logger.log(TAG, "selectedItem changeOnlyName")
                if (!selectedItem.name.isNullOrBlank()) {
                    holder.item_template_player_camera_name.visibility = View.VISIBLE
                    holder.item_template_player_camera_name.text = selectedItem.name
                } else {
                    holder.item_template_player_camera_name.visibility = View.GONE
                    holder.item_template_player_camera_name.text = ""
                }
                selectedItem.changeOnlyName = false
            } else {
                Logger.log(TAG, "selectedItem selectedItem.combinationMark $selectedItem ${selectedItem.combinationMark}")
                // Resets views that only some types turn back on: the camera switch and renderer
                // are hidden, and the background goes back to black. For a SoundSource,
                // setActivatedFrame replaces that background afterwards.
                holder.item_template_image_camera_switch.visibility = View.GONE
                holder.item_template_vonage_renderer.visibility = View.GONE
                holder.item_template_sound_name.visibility = View.GONE
                holder.item_template_wrapper.setBackgroundColor(mainSwitcherActivity.getColor(R.color.black))
                setActivatedFrame(holder, selectedItem)
                holder.item_template_image.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

                // Gives the source a listener that is tied to this holder, so the source can
                // update this row later. A later full bind of the same item replaces the listener.
                selectedItem.adapterSourceUiChangesListener = adapterSourceUiChangesListener(holder, selectedItem)

                setCombinationMark(holder, selectedItem)

                if (selectedItem is StreamSource) {
                    if (selectedItem is VonageSource) {
                        holder.item_template_vonage_renderer.visibility = View.VISIBLE

                        // A publisher gets the video toggle and camera switch but no delete
                        // button. It is created only once, when the item has no publisher yet.
                        if (selectedItem.isPublisher) {
                            holder.item_template_image_use_video_wrapper.visibility = View.VISIBLE
                            holder.item_template_image_camera_switch.visibility = View.VISIBLE
                            holder.item_template_image_delete.visibility = View.GONE

                            if (selectedItem.publisher == null) {
                                createPublisher(selectedItem, holder)
                            }
                        } else {
                            // The delete button, the hidden video toggle and the subscriber are
                            // set up together, and only while the item has no subscriber.
                            if (selectedItem.subscriber == null) {
                                holder.item_template_image_use_video_wrapper.visibility = View.INVISIBLE
                                holder.item_template_image_delete.visibility = View.VISIBLE
                                createSubscriber(selectedItem, holder)
                            }
                        }
                    } else {
                        // For other streams the renderer is emptied, so a holder that last showed
                        // a Vonage row does not keep that row's publisher view.
                        holder.item_template_surface_view.visibility = View.VISIBLE
                        holder.item_template_vonage_renderer.visibility = View.GONE
                        holder.item_template_vonage_renderer.removeAllViews()
                        holder.item_template_image_use_video_wrapper.visibility = View.INVISIBLE

                        selectedItem.previewSource(holder.item_template_surface_view)
                    }

                    if (!selectedItem.name.isNullOrBlank()) {
                        holder.item_template_player_camera_name.visibility = View.VISIBLE
                        holder.item_template_player_camera_name.text = selectedItem.name
                    } else {
                        holder.item_template_player_camera_name.visibility = View.GONE
                        holder.item_template_player_camera_name.text = ""
                    }

                    // The image is hidden and its blink stopped, because this holder may last have
                    // shown a preparing combination.
                    holder.item_template_image.visibility = View.INVISIBLE
                    holder.item_template_image.clearAnimation()

                    // Each listener gets its own Ref wrapper holding the current item. Setting
                    // them on every full bind replaces listeners left from the holder's previous
                    // item.
                    holder.item_template_image_use_audio_wrapper.setOnClickListener(UseAudioWrapperClickListener(Ref.ObjectRef<Source>().apply { element = selectedItem }))
                    holder.item_template_image_use_audio_image.setOnClickListener(UseAudioImageClickListener(Ref.ObjectRef<Source>().apply { element = selectedItem }))
                    holder.item_template_image_use_video_wrapper.setOnClickListener(UseVideoWrapperClickListener(Ref.ObjectRef<Source>().apply { element = selectedItem }))
                    holder.item_template_image_use_video_image.setOnClickListener(UseVideoImageClickListener(Ref.ObjectRef<Source>().apply { element = selectedItem }))
                    // Tapping the name opens ChangeNameFragment for this stream.
                    holder.item_template_player_camera_name.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            showChangeNameDialog(holder, selectedItem)
                        }
                    })
                } else if (selectedItem is ImageSource || selectedItem is AnimationSource || selectedItem is CombinationSource) {
                    holder.item_template_image_delete.visibility = View.VISIBLE
                    holder.item_template_image.visibility = View.VISIBLE
                    holder.item_template_image_use_video_wrapper.visibility = View.GONE
                    holder.item_template_image_use_audio_wrapper.visibility = View.GONE
                    holder.item_template_surface_view.visibility = View.GONE
                    holder.item_template_texture_view.visibility = View.GONE

                    // The blink runs only while a combination is preparing. It is cleared
                    // otherwise because the shared animation may still be running on a reused
                    // holder.
                    if (selectedItem is CombinationSource && selectedItem.combinationPreparing) {
                        holder.item_template_image.startAnimation(animationBlink)
                    } else {
                        holder.item_template_image.clearAnimation()
                    }

                    if (selectedItem is CombinationSource) {
                        // Activates a combination once, on its first bind. The counter is raised
                        // before use, so if it was 4, zOrder 5 is passed. The flag is cleared
                        // because activateOrDeactivate toggles: a later bind of an already
                        // activated item would remove it.
                        if (selectedItem.combinationAddAutomatically) {
                            mainSwitcherActivity.zOrderCounter = mainSwitcherActivity.zOrderCounter + 1
                            activateOrDeactivate(selectedItem, mainSwitcherActivity.zOrderCounter, holder)
                            selectedItem.combinationAddAutomatically = false
                        }
                    }

                    selectedItem.previewSource(holder.item_template_image)
                } else if (selectedItem is SoundSource) {
                    setActivatedFrame(holder, selectedItem)
                    holder.item_template_sound_name.visibility = View.VISIBLE
                    holder.item_template_image_delete.visibility = View.VISIBLE
                    holder.item_template_image.visibility = View.GONE
                    holder.item_template_image_use_video_wrapper.visibility = View.GONE
                    holder.item_template_image_use_audio_wrapper.visibility = View.GONE
                    holder.item_template_surface_view.visibility = View.GONE
                    holder.item_template_texture_view.visibility = View.GONE

                    selectedItem.previewSource(holder.item_template_sound_name)
                }

                // Both listeners are set for every source type on a full bind. The wrapper click
                // gets an untyped Ref.
                holder.item_template_image_delete.setOnClickListener(ShowPowerMenuClickListener(this, Ref.ObjectRef<Source>().apply { element = selectedItem }, holder))
                holder.item_template_wrapper.setOnClickListener(SourceItemClickListener(this, Ref.ObjectRef<Any?>().apply { element = selectedItem }, holder))
            }

    }

    /**
     * holder is not used. The fragment is opened in the activity's right fragment wrapper.
     */
    private fun showChangeNameDialog(holder: ViewHolder, selectedItem: StreamSource) {
        mainSwitcherActivity.openFragment(
            ChangeNameFragment.newInstance(selectedItem),
            true,
            mainSwitcherActivity.findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id
        )
    }

    /**
     * Takes a source out of the active combination and plays it alone. Stream slots with the same
     * id are emptied and image slots with the same id are removed from the live stream; the slots
     * themselves stay in the list. The !! on combinations throws if the active combination has no
     * list.
     */
    internal fun clickSolo(selectedItem: Source, dialog: Dialog, holder: ViewHolder) {
        if (mainSwitcherActivity.activeCombination != null) {
            mainSwitcherActivity.activeCombination!!.combinations!!.forEach {
                if (it.source is StreamSource && (it.source as StreamSource).id == selectedItem.id) {
                    it.source = null
                } else if (it.source is ImageSource && (it.source as ImageSource).id == selectedItem.id) {
                    (it.source as ImageSource).removeFromLiveStream()
                }
            }
        }

        // The mark is cleared and redrawn at once, so the row stops showing membership in the
        // combination.
        selectedItem.combinationMark = null
        setCombinationMark(holder, selectedItem)

        // location is reset, and the raised counter gives this source a higher value than any
        // earlier one. For example, a counter of 7 is sent as 8. The dialog is dismissed only
        // after both video and audio are added.
        selectedItem.location = null
        mainSwitcherActivity.zOrderCounter = mainSwitcherActivity.zOrderCounter + 1
        selectedItem.addToLiveStream("clickSolo", mainSwitcherActivity.zOrderCounter)
        selectedItem.addAudioToLiveStream()
        dialog.dismiss()
    }

    /**
     * Chooses removal or addition from the item's activated flag; the flag itself is not changed
     * here. The output preview message is hidden and cleared first in both cases.
     */
    internal fun activateOrDeactivate(selectedItem: Source, zOrder: Int, holder: ViewHolder) {
        val previewMessageView = mainSwitcherActivity.findViewById<TextView>(R.id.part_switcher_output_preview_message)
        previewMessageView.visibility = View.GONE
        mainSwitcherActivity.findViewById<TextView>(R.id.part_switcher_output_preview_message).text = ""

        if (selectedItem.activated) {
            selectedItem.removeFromLiveStream()
            selectedItem.removeAudioFromLiveStream()


            mainSwitcherActivity.apply {
                // Removing the selected combination's own item also clears the selection, so no
                // deactivated item stays selected.
                if (selectedCombination != null) {
                    if (selectedCombination?.id == selectedItem.id) {
                        selectedCombination = null
                    }
                }
            }
        } else {
            // zOrder comes from the caller. The combination path raises the counter before
            // calling.
            selectedItem.addToLiveStream("activateOrDeactivate", zOrder)
            selectedItem.addAudioToLiveStream()
        }
    }

    private fun adapterSourceUiChangesListener(holder: ViewHolder, selectedItem: Source): AdapterSourceUiChangesListener {
        return SourceAdapterAdapterSourceUiChangesListener(this, holder, selectedItem)
    }

    /**
     * A null source changes nothing. Null and blank marks are both treated as absent.
     */
    internal fun setCombinationMark(holder: ViewHolder, source: Source?) {
        if (source != null) {
            Logger.log(TAG, "setCombinationMark id " + source.id + " mark " + source.combinationMark, true)
            if (source.combinationMark.isNullOrBlank()) {
                holder.item_template_combination_mark.visibility = View.GONE
            } else {
                holder.item_template_combination_mark.visibility = View.VISIBLE
                holder.item_template_combination_mark.text = source.combinationMark
            }

            if (source.combinationMarkPreparing.isNullOrBlank()) {
                holder.item_template_combination_mark_preparing.visibility = View.GONE
            } else {
                holder.item_template_combination_mark_preparing.visibility = View.VISIBLE
                holder.item_template_combination_mark_preparing.text = source.combinationMarkPreparing
            }
        }
    }

    /**
     * Builds a publisher whose renderer takes one counter value. Stream start takes a second one,
     * so each publisher uses two values. The publisher is stored on the item only once its stream
     * exists.
     */
    private fun createPublisher(selectedItem: VonageSource, holder: ViewHolder) {
        Logger.log(TAG, "createPublisher ")
        val publisher = Publisher.Builder(mainSwitcherActivity).renderer(CustomVideoRender(mainSwitcherActivity, selectedItem, ++mainSwitcherActivity.zOrderCounter))
            .name(selectedItem.name).build()

        publisher.setPublisherListener(object : PublisherKit.PublisherListener {
            override fun onStreamCreated(p0: PublisherKit?, p1: Stream?) {
                Logger.log(TAG, "onStreamCreated publisher")
                // Skipped when the stream is null, but the publisher view is still added to the
                // renderer below. The unique id is the name with spaces removed and lowercased,
                // then an underscore and six generated characters, so "Front Cam" gives
                // "frontcam_" followed by six characters.
                if (p1 != null) {
                    selectedItem.id = p1.streamId
                    selectedItem.videoStreamUniqueId = "${selectedItem.name?.replace(" ", "")?.lowercase(Locale.getDefault())}_${Helper.generateRandomString(6)}"
                    selectedItem.width = p1.videoWidth
                    selectedItem.height = p1.videoHeight

                    selectedItem.publisher = publisher
                    selectedItem.previewSource(holder.item_template_surface_view)

                    selectedItem.addToLiveStream("publisher-onStreamCreated", ++mainSwitcherActivity.zOrderCounter)
                    selectedItem.addAudioToLiveStream()
                }

                Logger.log(TAG, "onStreamCreated publisher selectedItem.width ${selectedItem.width}")
                holder.item_template_vonage_renderer.addView(publisher.view)
            }

            // Losing the stream and an error both make the item remove itself from the adapter.
            override fun onStreamDestroyed(p0: PublisherKit?, p1: Stream?) {
                selectedItem.removeFromAdapter()
            }

            override fun onError(p0: PublisherKit?, p1: OpentokError?) {
                selectedItem.removeFromAdapter()
            }
        })
        publisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);

        // The !! needs the item's id to be set already, because onStreamCreated only replaces it
        // later with the stream's id.
        vonageListener?.publisherCreated(selectedItem.id!!, publisher)
    }

    /**
     * Subscribes to the item's stored stream with a renderer that takes one counter value.
     * Connection callbacks go to SourceAdapterCreateSubscriberListener, which gets the holder and
     * a Ref to this subscriber.
     */
    private fun createSubscriber(selectedItem: VonageSource, holder: ViewHolder) {
        val subscriber = Subscriber.Builder(mainSwitcherActivity, selectedItem.subscriberStream)
            .renderer(CustomVideoRender(mainSwitcherActivity, selectedItem, ++mainSwitcherActivity.zOrderCounter))
            .build()

        subscriber.setSubscriberListener(SourceAdapterCreateSubscriberListener(selectedItem, Ref.ObjectRef<Subscriber>().apply { element = subscriber }, holder))

        // Of these callbacks, only disabled audio does anything: it redraws the mic icon. Enabled,
        // disconnected and reconnected are empty.
        subscriber.setStreamListener(object : SubscriberKit.StreamListener {
            override fun onAudioDisabled(subscriberKit: SubscriberKit) {
                super.onAudioDisabled(subscriberKit)
                Logger.log(TAG, "onAudioDisabled")
                setupAudioButton(holder, selectedItem)
            }

            override fun onAudioEnabled(subscriberKit: SubscriberKit) {

            }

            override fun onDisconnected(p0: SubscriberKit?) {
            }

            override fun onReconnected(p0: SubscriberKit?) {
            }
        })

        subscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL)

        // As with publishers, the item's id must not be null here, or the !! throws.
        vonageListener?.subscriberCreated(selectedItem.id!!, subscriber)
    }

    /**
     * Every type gets the selected or white border. Only sounds also change the wrapper
     * background, which is black for other types after a full bind.
     */
    internal fun setActivatedFrame(holder: ViewHolder, source: Source) {
        Logger.log(TAG, "setActivatedFrame source.activated " + source.activated, true)
        if (source.activated) {
            if (source is SoundSource) holder.item_template_wrapper.setBackgroundResource(R.drawable.xml_sound_effect_active_background)
            holder.item_template_activated.setBackgroundResource(R.drawable.xml_border_selected)
        } else {
            if (source is SoundSource) holder.item_template_wrapper.setBackgroundResource(R.drawable.xml_sound_effect_inactive_background)
            holder.item_template_activated.setBackgroundResource(R.drawable.xml_border_white_rounded)
        }
    }

    /**
     * The icon follows only whether the stream has video, not whether video is in use.
     */
    internal fun setupVideoButton(holder: ViewHolder, source: StreamSource) {
        Logger.log(TAG, "setupVideoButton onStreamCreated hasVideo " + source.streamHasVideo() + " ", true)
        if (!source.streamHasVideo()) {
            holder.item_template_image_use_video_image.setImageResource(R.drawable.ic_baseline_videocam_off)
        } else {
            holder.item_template_image_use_video_image.setImageResource(R.drawable.ic_baseline_videocam)
        }
    }

    internal fun setupAudioButton(holder: ViewHolder, source: StreamSource) {
        Logger.log(TAG, "setupAudioButton hasVideo " + source.streamHasAudio() + " useVideo " + source.useAudio, true)
        // The mic shows as on only when the stream has audio and useAudio is true. Either
        // condition being false shows it as off.
        if (source.streamHasAudio() && source.useAudio) {
            holder.item_template_image_use_audio_image.setImageResource(R.drawable.ic_baseline_mic)
        } else {
            holder.item_template_image_use_audio_image.setImageResource(R.drawable.ic_baseline_mic_off)
        }
    }

    /**
     * No cleanup is done here. Views added to the Vonage renderer stay until a later non-Vonage
     * stream bind removes them.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        Logger.log(TAG, "onViewRecycled holder " + holder + " ", true)
        super.onViewRecycled(holder)
    }
}
