/*
 * Shows sound-effect templates in a two-column grid and lets the user save one as a new source.
 * Each onStart builds a fresh list and adapter, then asks TemplatesSoundEffectsViewModel for data
 * and fills the list in its callback. Tapping an item checks the sound-effect DAO for that id, and
 * if the id is new, opens a dialog where the user sets the name and volume. Releasing the seek bar
 * previews the sound through the shared mp player, which either dialog button releases. Saving
 * downloads the wav on a background thread, inserts the item into the database, then hands it to
 * MainSwitcherActivity on the UI thread.
 */
package com.garrilin.switcher.ui.fragment.addsource

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrilin.switcher.R
import com.garrilin.switcher.adapter.SoundEffectsAdapter
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.interfaces.ResponseListener
import com.garrilin.switcher.model.source.SoundSource
import com.garrilin.switcher.ui.activity.BaseActivity
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.ui.activity.viewmodels.TemplatesSoundEffectsViewModel
import com.garrilin.switcher.ui.fragment.BaseFragment
import com.garrilin.switcher.util.FileUtil
import com.garrilin.switcher.util.Logger

import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class AddSourceSoundEffectsFragment : BaseFragment(), AdapterListener {
    val TAG = AddSourceSoundEffectsFragment::class.java.name

    /**
     * The adapter holds this same list instance, so addAll in the data callback changes what the
     * grid shows once notifyDataSetChanged runs.
     */
    private var soundEffectsList = ArrayList<SoundSource>()
    private lateinit var soundEffectsAdapter : SoundEffectsAdapter

    /**
     * Created lazily by playSoundEffect and reused through reset on later previews. Both dialog
     * buttons release it and set it back to null, so the next preview builds a new player.
     */
    var mp : MediaPlayer? = null

    companion object{
        @JvmStatic
        fun newInstance(): AddSourceSoundEffectsFragment {
            return AddSourceSoundEffectsFragment()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_sound_effects, container, false)
    }

    /**
     * The listeners and the data fetch run on every start, so coming back to this fragment
     * rebuilds the adapter and requests the templates again.
     */
    override fun onStart() {
        super.onStart()

        requireView().findViewById<ImageView>(R.id.templates_sounds_back_button).setOnClickListener {
            requireActivity().onBackPressed()
        }

        requireView().findViewById<ImageView>(R.id.templates_sounds_close_button).setOnClickListener {
            commonFunctionsListener.closeRightMenu()
        }

        getTemplatesSoundEffects()
    }

    override fun onStop() {
        // Detaching the adapter releases the rows' preview players; onStart sets a new one.
        view?.findViewById<RecyclerView>(R.id.templates_sounds_recyclerview)?.adapter = null
        super.onStop()
    }

    private fun getTemplatesSoundEffects(){
        // A new list on each load keeps results from an earlier start from being appended a second
        // time.
        soundEffectsList = ArrayList()

        soundEffectsAdapter = SoundEffectsAdapter(soundEffectsList, requireActivity(), this)
        requireView().findViewById<RecyclerView>(R.id.templates_sounds_recyclerview).layoutManager = GridLayoutManager(requireActivity() , 2)
        requireView().findViewById<RecyclerView>(R.id.templates_sounds_recyclerview).adapter = soundEffectsAdapter

        // ViewModelProvider(this) scopes the view model to this fragment, so later starts reuse
        // the same instance.
        ViewModelProvider(this).get(TemplatesSoundEffectsViewModel::class.java).getData(object : ResponseListener {
            override fun onComplete(templates: Any?) {
                // The cast checks only for ArrayList, so a null result or a result of another
                // class throws here.
                soundEffectsList.addAll(templates as java.util.ArrayList<SoundSource>)
                soundEffectsAdapter.notifyDataSetChanged()
            }

            override fun onError(t: Throwable?) {
                Logger.log(TAG, "error, cannot get templates" + t?.message)
            }
        })
    }

    override fun onItemClick(position: Int, item: Any?) {
        val sourceToSave = item as SoundSource
        // The id must be non-null, or the !! throws. An existing row with this id stops the flow
        // with a notice and no dialog.
        if(AppController.databaseInstance.soundEffectSourceDao().getById(sourceToSave.id!!) != null){
            (activity as BaseActivity).showOkDialog(getString(R.string.resource_exists), "")
            return
        }

        showSaveSourceDialog(sourceToSave)
    }

    private fun showSaveSourceDialog(item: SoundSource){
        val dialogSourceSave = Dialog(requireActivity())
        dialogSourceSave.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialogSourceSave.setContentView(layoutInflater.inflate(R.layout.dialog_save_sound_effect, null))
        // With cancelling off, only the cancel and save buttons close the dialog, and both of them
        // release the preview player.
        dialogSourceSave.setCancelable(false)
        // The show is skipped if the activity is finishing, but the listeners below are still
        // wired to the dialog.
        if (!requireActivity().isFinishing)
            dialogSourceSave.show()
        dialogSourceSave.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogSourceSave.findViewById<EditText>(R.id.dialog_save_sound_title_edittext).setText(item.effectName)

        dialogSourceSave.findViewById<Button>(R.id.dialog_save_sound_cancel_button).setOnClickListener {
            if(mp != null){
                mp!!.release()
                mp = null
            }
            dialogSourceSave.dismiss()
        }
        dialogSourceSave.findViewById<Button>(R.id.dialog_save_sound_save_button).setOnClickListener {
            // The dialog closes before validation, so a blank name shows the notice and the user
            // must tap the item again.
            dialogSourceSave.dismiss()
            if(mp != null && mp != null){
                mp!!.release()
                mp = null
            }
            val sourceNameTrimmed = dialogSourceSave.findViewById<EditText>(R.id.dialog_save_sound_title_edittext).text
            if(sourceNameTrimmed == null || sourceNameTrimmed.isBlank()){
                (activity as BaseActivity).showOkDialog(getString(R.string.the_name_is_mandatory), "")
            }else{
                item.effectName = dialogSourceSave.findViewById<EditText>(R.id.dialog_save_sound_title_edittext).text.toString()
                // The progress is scaled by a tenth. For example, progress 7 gives a volume of
                // 0.7f.
                item.volume = dialogSourceSave.findViewById<SeekBar>(R.id.dialog_save_sound_volume_seekbar).progress/10f

                saveSoundEffect(item)
            }
        }
        dialogSourceSave.findViewById<SeekBar>(R.id.dialog_save_sound_volume_seekbar).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // A null seek bar falls back to progress 10, which gives full volume 1.0f.
                item.volume = (seekBar?.progress ?: 10)/10f
                playSoundEffect(item)
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

        })
    }

    private fun playSoundEffect(item : SoundSource){
        Logger.log(TAG, "playSoundEffect: " +item.wavUrl + " volume " + item.volume)
        try{
            if(mp == null) {
                mp = MediaPlayer()
            }else {
                // reset returns the player to its idle state, which lets setDataSource be called
                // again for the new preview.
                mp!!.reset()
            }
            mp!!.setDataSource(item.wavUrl)
            // This prepare is asynchronous and playback starts once the URL's data is ready.
            mp!!.setOnPreparedListener { player ->
                player.seekTo(0)
                // The same volume is applied to the left and right channels.
                player.setVolume(item.volume, item.volume)
                player.start()
            }
            mp!!.prepareAsync()

        }catch(e : Exception){
            // Failures such as a bad data source are only logged, and the player is kept for the
            // next attempt.
            Logger.logError(TAG, "playSoundEffect, player error ", e)
        }
    }

    // Downloads the effect's wav file, stores it in the database and adds it as a new source
    private fun saveSoundEffect(item: SoundSource){
        // The download and the database insert run on a plain thread, away from the UI thread.
        Thread(Runnable {
            try {
                Logger.log(TAG, "file downloading started: " + item.wavUrl)

                val url = URL(item.wavUrl)
                val connection = url.openConnection() as HttpURLConnection
                try {
                    connection.doInput = true
                    connection.connect()
                    val input = connection.inputStream
                    // If the fragment is detached, context!! throws here, and the outer catch logs
                    // the error.
                    val wavFile = FileUtil.getWavFile(context!!)!!
                    // The nested use blocks close the input and the file stream even if the copy
                    // fails.
                    input.use {
                        FileOutputStream(wavFile).use { fileOutputStream ->
                            input.copyTo(fileOutputStream)
                        }
                    }

                    // filePath is set only after the whole copy has finished.
                    item.filePath = wavFile.path
                } finally {
                    // The connection is disconnected whether or not the download succeeds.
                    connection.disconnect()
                }
                // The insert happens only after a successful download, so a failed download leaves
                // no database row. The returned id is then stored in uid.
                val insertedId = AppController.databaseInstance.soundEffectSourceDao().insert(item)

                FirebaseAnalyticsTracker.trackAddSoundEffect(activity, item.id, item.effectName)

                item.uid = insertedId

                // requireActivity throws if the fragment has been detached meanwhile, and that
                // throw ends up in the catch below.
                this@AddSourceSoundEffectsFragment.requireActivity().runOnUiThread(Runnable {
                        (activity as MainSwitcherActivity).addNewSource(item, true)
                    })
            }catch(e : Exception){
                // An error at any point is logged, and the user gets no message.
                Logger.logError(TAG, "file download (" + item + ".wavUrl) error: ", e, true)
                Log.e(TAG, item.wavUrl, e)
            }

        }).start()
    }

}
