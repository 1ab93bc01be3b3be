/*
 * Lists sound effects with their title, format and duration, and lets each row play its source
 * through a MediaPlayer stored on the ViewHolder. onBindViewHolder first calls releasePlayer to
 * drop any player left from an earlier binding. It then installs a play-button listener that
 * creates, prepares and toggles the player. releasePlayer also runs on a playback error, on a
 * cancelled load and from onViewDetachedFromWindow. The play icon and the image background always
 * switch together, between play/inactive and stop/active. Taps elsewhere on the row go to
 * adapterListener.
 */
package com.garrilin.switcher.adapter

import android.app.Activity
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.garrilin.switcher.R
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.model.source.SoundSource
import com.garrilin.switcher.util.DateTimeParser
import com.garrilin.switcher.util.Logger

class SoundEffectsAdapter(
    private val items: ArrayList<SoundSource>,
    private val context: Activity,
    private val adapterListener: AdapterListener
) : RecyclerView.Adapter<SoundEffectsAdapter.ViewHolder>() {

    private val TAG: String = SoundEffectsAdapter::class.java.name

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sound, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Logger.log(TAG, "item: ${items[position]}")

        holder.apply {
            // One player per holder. It is created on the first tap and reused by later taps on
            // this binding; a new binding releases the previous one and restores the idle look.
            releasePlayer(holder)
            // This flag is captured by this binding's listeners. It is reset for each new player
            // and set only once the player is prepared, which tells a loading player apart from a
            // loaded one.
            var prepared = false

            item_sound_play_image.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // prepareAsync() loads the source at wavUrl in the background, and the first
                    // tap starts playback once the player is ready.
                    if (mp == null) {
                        // The active look appears as soon as the tap lands, before loading
                        // finishes.
                        item_sound_play_image.setImageResource(R.drawable.stop_sound)
                        item_sound_image.setBackgroundResource(R.drawable.xml_sound_effect_active_background)
                        val player = MediaPlayer()
                        mp = player
                        prepared = false
                        player.setOnPreparedListener {
                            prepared = true
                            // Plays at half volume on both channels.
                            player.setVolume(0.5f, 0.5f)
                            player.start()
                        }
                        // The error handler releases the player and restores the idle look.
                        // Returning true marks the error as handled, so MediaPlayer does not call
                        // the completion listener for it.
                        player.setOnErrorListener { _, _, _ ->
                            releasePlayer(holder)
                            true
                        }
                        // Completion only restores the idle look and keeps the player in mp. The
                        // next tap therefore takes the loaded branch below and replays from the
                        // start.
                        player.setOnCompletionListener {
                            item_sound_play_image.setImageResource(R.drawable.play)
                            item_sound_image.setBackgroundResource(R.drawable.xml_sound_effect_inactive_background)
                        }
                        // If setDataSource or prepareAsync throws, for example on a bad URL, the
                        // failure is logged and the player is released right away.
                        try {
                            player.setDataSource(items[position].wavUrl)
                            player.prepareAsync()
                        } catch (e: Exception) {
                            Logger.log(TAG, "cannot play ${items[position].wavUrl}: $e")
                            releasePlayer(holder)
                        }
                        // Returns so that the creating tap does not fall through into the toggle
                        // logic, which needs a prepared player.
                        return
                    }
                    // A tap while the player is still loading cancels it and restores the idle look.
                    if (!prepared) {
                        releasePlayer(holder)
                        return
                    }
                    // A tap during playback pauses it. Any other tap seeks to 0 and starts again,
                    // so a sound paused at 2 seconds restarts from the beginning instead of
                    // resuming.
                    if (mp!!.isPlaying) {
                        mp!!.pause()
                        item_sound_play_image.setImageResource(R.drawable.play)
                        item_sound_image.setBackgroundResource(R.drawable.xml_sound_effect_inactive_background)
                    } else {
                        mp!!.seekTo(0)
                        mp!!.start()
                        item_sound_play_image.setImageResource(R.drawable.stop_sound)
                        item_sound_image.setBackgroundResource(R.drawable.xml_sound_effect_active_background)
                    }
                    // The completion handler is set again on each toggle, with the same idle-look
                    // effect as the one set when the player was created.
                    mp!!.setOnCompletionListener {
                        item_sound_play_image.setImageResource(R.drawable.play)
                        item_sound_image.setBackgroundResource(R.drawable.xml_sound_effect_inactive_background)
                    }
                }
            })

            item_sound_title.text = items[position].effectName
            item_sound_format.text = items[position].fileFormat
            // A duration is shown only when it is positive. A null, zero or negative value clears
            // the text, which also removes text left over from a recycled row.
            if (items[position].duration != null && items[position].duration!! > 0L)
                item_sound_duration.text =
                    DateTimeParser.convertMilisecondsToDuration(items[position].duration!!)
            else
                item_sound_duration.text = ""

            item_sound_wrapper.setOnClickListener {
                // Reports the position captured at bind time, together with the item, to the
                // listener.
                adapterListener.onItemClick(position, items[position])
            }
        }
    }

    /**
     * A row leaving the window stops and frees its player, so off-screen rows neither keep
     * sounding nor hold a player.
     */
    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        releasePlayer(holder)
    }

    /**
     * Also works when mp is already null, in which case only the idle look is restored. The player
     * is released before the reference is cleared.
     */
    private fun releasePlayer(holder: ViewHolder) {
        holder.mp?.release()
        holder.mp = null
        holder.item_sound_play_image.setImageResource(R.drawable.play)
        holder.item_sound_image.setBackgroundResource(R.drawable.xml_sound_effect_inactive_background)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The player lives on the holder, so it survives between taps and is seen by releasePlayer
         * and by the next binding.
         */
        var mp: MediaPlayer? = null
        val item_sound_wrapper: ConstraintLayout = view.findViewById(R.id.item_sound_wrapper)
        val item_sound_image: ImageView = view.findViewById(R.id.item_sound_image)
        val item_sound_play_image: ImageView = view.findViewById(R.id.item_sound_play_image)
        val item_sound_title: TextView = view.findViewById(R.id.item_sound_title)
        val item_sound_format: TextView = view.findViewById(R.id.item_sound_format)
        val item_sound_duration: TextView = view.findViewById(R.id.item_sound_duration)
    }

}
