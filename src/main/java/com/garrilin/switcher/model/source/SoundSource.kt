/*
 * A sound effect source, stored with Room, that feeds an audio file into the live stream's manual
 * audio input and draws nothing on the video layer. Adding it to or removing it from the live
 * stream only flips the activated flag and tells the adapter listener. addAudioToLiveStream
 * registers a manual audio source under a stable id, then a worker thread pushes the file in timed
 * packets and, at end of file, removes that source and marks the item inactive on the UI thread.
 * removeFromAdapter deletes both the file and the database row.
 */
package com.garrilin.switcher.model.source

import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.model.Source
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.util.FileUtil
import com.garrilin.switcher.util.Helper
import com.garrilin.switcher.util.Logger
import com.galleno.capture.AudioCaptureMode
import com.galleno.capture.AudioSourceAdditionalParameters
import com.galleno.capture.AudioSourceKind
import com.galleno.common.GlobalContext
import java.io.File
import java.io.Serializable

@Entity
class SoundSource(
        id: String?,
        fullscreen: Boolean,
        order: Int?,
        @PrimaryKey(autoGenerate = true) var uid: Long?,
        var lastFrame: String?,
        var wavUrl: String?,
        var duration: Long?,
        var filePath: String?,
        var channels: Int = 1,
        var sampleRate: Int = 44100,
        var bitsPerSample: Int = 16,
        var effectName: String,
        var fileFormat: String
) : Source(id, fullscreen, order), Serializable {
    /**
     * Marked transient so Java serialization of the source skips these fields.
     */
    @Transient
    private val TAG = "SoundSource"
    @Transient
    private var mp: MediaPlayer? = null
    @Transient
    var audioStreamUniqueId: String? = null
    /**
     * Read again on each addAudioToLiveStream call, so a change takes effect the next time the
     * sound plays.
     */
    var volume = 1.0F

    override fun previewSource(previewView: View) {
        (previewView as TextView).text = this.effectName
    }

    override fun setAudioOnOrOff() {
    }

    /**
     * Hands back the same zOrder, because this source takes no layer slot.
     */
    override fun addToLiveStream(from: String, zOrder: Int): Int {
        this.activated = true
        adapterSourceUiChangesListener?.setActivated(this)
        return zOrder
    }

    override fun removeFromLiveStream() {
        super.removeFromLiveStream()
        mp?.let {
            if (it.isPlaying) {
                it.stop()
                it.release()
                mp = null
            }
        }
        this.location = null
        this.activated = false
        adapterSourceUiChangesListener?.setActivated(this)
    }

    override fun removeFromAdapter() {
        try {
            // File.delete returns false instead of throwing when the file is missing, so the catch
            // only logs errors such as a security failure.
            filePath?.let { File(it).delete() }
        } catch (e: Exception) {
            Logger.logError(TAG, "cannot delete $filePath", true)
        }

        // Throws if uid is still null, which means the row was never given a generated key.
        AppController.databaseInstance.soundEffectSourceDao().deleteById(uid!!)
        super.removeFromAdapter()
    }

    override fun addAudioToLiveStream() {
        if (File(filePath).exists()) {
            // The id is kept once created, so later plays push to the same manual source key; a
            // new 12-character id is made only when the old one is null or blank.
            audioStreamUniqueId = if (audioStreamUniqueId.isNullOrBlank()) Helper.generateRandomString(12) else audioStreamUniqueId

            val audioSourceAdditionalParameters = AudioSourceAdditionalParameters()
            audioSourceAdditionalParameters.volume(volume)
            val audioCaptureMode = AudioCaptureMode()
            (GlobalContext.mainActivity as MainSwitcherActivity).audioSource!!.setCaptureMode(AudioSourceKind.Manual, audioStreamUniqueId, audioCaptureMode)
            Logger.log(TAG, "addAudioToLiveStream, stream audio audioStreamUniqueId: $audioStreamUniqueId", true)
            Logger.log(TAG, "addAudioToLiveStream, stream audio volume: $volume", true)
            (GlobalContext.mainActivity as MainSwitcherActivity).audioSource!!.setSource(AudioSourceKind.Manual, audioStreamUniqueId, audioSourceAdditionalParameters)
            val stream = FileUtil.readFile(filePath)
            val packetLength = 5292
            val buffer = ByteArray(packetLength)
            // This value is never read; each read overwrites it before the loop tests it.
            var len = Integer.MAX_VALUE
            var i = 0
            var startTime = System.currentTimeMillis()
            // Feeds the file to the manual audio source in fixed-size packets until it is exhausted
            val t = Thread(Runnable {
                // The loop stops when read returns -1 at end of stream.
                while (stream.read(buffer, 0, buffer.size ).also { len = it } > 0) {
                    i++;
                    // Each packet waits 30 ms but its timestamp moves forward 60 ms, so the first
                    // packet is stamped start plus 60 and the third start plus 180.
                    Thread.sleep(30)
                    startTime += 60;
                    (GlobalContext.mainActivity as MainSwitcherActivity).audioSource!!.pushFrame(AudioSourceKind.Manual, audioStreamUniqueId, if (len < buffer.size) buffer.copyOf(len) else buffer, startTime)

                }

                removeAudioFromLiveStream()
                activated = false
                // The listener call is posted to the UI thread because this code runs on the
                // worker thread.
                GlobalContext.mainActivity.runOnUiThread {
                    adapterSourceUiChangesListener!!.setActivated(this)
                }
            })
            t.start()
        }
    }

    /**
     * Failures from removeSource are logged and not rethrown.
     */
    override fun removeAudioFromLiveStream() {
        try {
            Logger.log(TAG, "removeAudioFromLiveStream, id: " + audioStreamUniqueId, true)
            ((GlobalContext.mainActivity) as MainSwitcherActivity).audioSource!!.removeSource(AudioSourceKind.Manual, audioStreamUniqueId)
        } catch (e: Exception) {
            Logger.logError(TAG, "removeAudioFromLiveStream,  id: " + audioStreamUniqueId + " error:", e)
        }
    }

    override fun setVideoOnOrOff() {

    }

    /**
     * Both stream checks return false; sound reaches the mix only through the manual pushes in
     * addAudioToLiveStream.
     */
    override fun streamHasVideo(): Boolean {
        return false
    }

    override fun streamHasAudio(): Boolean {
        return false
    }
}
