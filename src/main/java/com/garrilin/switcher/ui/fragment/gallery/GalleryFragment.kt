/*
 * Shows the gallery as a list of folders from the app database, then as a grid of the items in the
 * chosen folder, with a back arrow that returns to the folder list. Tapping an item opens a dialog
 * that plays the file with a MediaPlayer on a SurfaceView. The dialog has a MediaController that
 * this fragment drives, because the fragment itself implements the player-control interface. Share
 * and delete requests come back from the adapters; a delete removes the file on disk, its database
 * row and the adapter entry. mediaPlayer is replaced for each opened item and released when its
 * dialog closes, and galleryAdapter is set only once a folder has been opened.
 */
package com.garrilin.switcher.ui.fragment.gallery

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrilin.switcher.R
import com.garrilin.switcher.adapter.GalleryAdapter
import com.garrilin.switcher.adapter.GalleryFoldersAdapter
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.interfaces.AdapterGalleryButtonsListener
import com.garrilin.switcher.model.GalleryFolder
import com.garrilin.switcher.model.GalleryItem
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.ui.fragment.BaseFragment
import com.garrilin.switcher.util.Helper
import com.garrilin.switcher.util.Logger

import java.io.File
import java.io.FileInputStream

/**
 * Acts as the screen, as the listener for both adapters' clicks and buttons, and as the playback
 * control source for the dialog's MediaController.
 */
class GalleryFragment : BaseFragment(), AdapterGalleryButtonsListener, MediaController.MediaPlayerControl {

    /**
     * Recreated in onItemClick for every opened item; the control overrides at the bottom read
     * whichever player was last created.
     */
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * Built inside the delayed player setup; touches on the surface view show and hide it.
     */
    private lateinit var mediaController: MediaController
    val TAG = GalleryFragment::class.java.name

    /**
     * Assigned only in populateGalleryFiles; deleteFile reads and edits its items list.
     */
    private lateinit var galleryAdapter: GalleryAdapter

    companion object {
        @JvmStatic
        fun newInstance(): GalleryFragment {

            return GalleryFragment()

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_gallery, container, false)
    }

    /**
     * Rebuilds the folder list each time the fragment starts, so returning to it, for example from
     * the share chooser, shows folders again rather than the last opened folder.
     */
    override fun onStart() {
        super.onStart()
        populateGalleryFolders()
    }

    /**
     * Populate the list of gallery folders
     */
    private fun populateGalleryFolders() {
        // The back arrow is shown only inside a folder; populateGalleryFiles makes it visible
        // again.
        requireView().findViewById<ImageView>(R.id.gallery_back).visibility = View.GONE
        val list =
            AppController.databaseInstance.galleryDao().getAllFolders()

        // A null or empty result shows the placeholder and hides the list.
        if (list == null || list.isEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.gallery_recycler).visibility =
                View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.gallery_nothing_wrapper).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<RecyclerView>(R.id.gallery_recycler).visibility =
                View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.gallery_nothing_wrapper).visibility =
                View.GONE

            val arrayList = ArrayList(list)
            val adapterStrings = GalleryFoldersAdapter(arrayList, requireActivity(), this)
            // The same RecyclerView serves both levels, so each switch replaces its layout manager
            // as well as its adapter: a vertical list here and a grid in populateGalleryFiles.
            requireView().findViewById<RecyclerView>(R.id.gallery_recycler).layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            requireView().findViewById<RecyclerView>(R.id.gallery_recycler).adapter = adapterStrings
        }
    }

    /**
     * Populate the files under the selected folder
     */
    private fun populateGalleryFiles(folders: GalleryFolder) {
        requireView().findViewById<ImageView>(R.id.gallery_back).visibility = View.VISIBLE
        // Going back queries the database again rather than restoring an earlier list.
        requireView().findViewById<ImageView>(R.id.gallery_back).setOnClickListener(View.OnClickListener {
            populateGalleryFolders()
        })
        val arrayList = ArrayList(
            AppController.databaseInstance.galleryDao().getAllFromFolder(folders.folder)
        )
        galleryAdapter = GalleryAdapter(arrayList, requireActivity(), this)

        // The column count comes from Helper, based on the activity.
        requireView().findViewById<RecyclerView>(R.id.gallery_recycler).layoutManager =
            GridLayoutManager(
                activity,
                Helper.calculateGridGalleryColumns(requireActivity())
            )
        requireView().findViewById<RecyclerView>(R.id.gallery_recycler).adapter = galleryAdapter
    }

    /**
     * Start the player to see the file
     */
    override fun onItemClick(item: GalleryItem) {
        val file = File(item.location)
        // A missing file opens no dialog at all.
        if (!file.exists()) return
        val dialog = Dialog(requireActivity())
        // requestFeature has to run before setContentView, or the window throws.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(requireActivity().layoutInflater.inflate(R.layout.dialog_gallery_details, null))
        // Touches outside the dialog don't close it; the cancel button, the back key, a player
        // error or a failed setup do.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        mediaPlayer = MediaPlayer()

        // The player setup runs 200 ms later on the surface view's queue, after show(). Any
        // exception inside it is logged and the dialog is dismissed.
        dialog.findViewById<SurfaceView>(R.id.dialog_gallery_surface_view).postDelayed(Runnable {
            try {
                mediaPlayer.setDisplay(dialog.findViewById<SurfaceView>(R.id.dialog_gallery_surface_view).holder)
                // use closes the stream once setDataSource has taken the file descriptor.
                FileInputStream(file).use { mediaPlayer.setDataSource(it.fd) }

                // With false, the controller has no fast-forward or rewind buttons. Because the
                // fragment is passed as the player, its buttons call start, pause and seekTo
                // below.
                mediaController  = MediaController(requireActivity(), false)
                mediaController.setMediaPlayer(this)
                mediaController.setAnchorView(dialog.findViewById<SurfaceView>(R.id.dialog_gallery_surface_view))

                (mediaController.parent as ViewGroup).removeView(mediaController)
                // The controller is taken from its current parent and put into the dialog's
                // container so that it lays out inside the dialog. If it has no parent, the cast
                // throws and the catch closes the dialog.
                dialog.findViewById<LinearLayout>(R.id.dialog_gallery_surface_view_controller).addView(
                    mediaController
                )
                // The controller starts hidden; each touch on the surface flips it between shown
                // and hidden.
                mediaController.visibility = View.GONE
                mediaController.hide()

                // Playback starts by itself once the asynchronous prepare finishes.
                mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                    override fun onPrepared(mp: MediaPlayer?) {
                        mp!!.start()
                    }
                })
                dialog.findViewById<SurfaceView>(R.id.dialog_gallery_surface_view).setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                        Logger.log(TAG, "setOnTouchListenersetOnTouchListener " + mediaController.isShowing)
                        if(mediaController != null){
                            if(mediaController.isShowing){
                                mediaController.visibility = View.GONE
                                mediaController.hide()
                            }else{
                                mediaController.visibility = View.VISIBLE
                                mediaController.show()
                            }
                        }
                        // Returning false leaves the touch event unconsumed.
                        return false
                    }
                });
                mediaPlayer.setOnErrorListener(object : MediaPlayer.OnErrorListener {
                    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                        // Dismissing here also releases the player through the dismiss listener.
                        // Returning false lets the player also call its completion listener.
                        dialog.dismiss()
                        return false
                    }
                })
                // Returns at once; preparation goes on in the background and ends in onPrepared.
                mediaPlayer.prepareAsync()
            } catch (e: Exception) {
                Logger.log(TAG, "Player setup failed: " + e.message)
                dialog.dismiss()
            }
        },200)

        dialog.findViewById<Button>(R.id.dialog_gallery_cancel_button).setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.dialog_gallery_share_button).setOnClickListener {
            // Sharing leaves the playback dialog open.
            shareGalleryItem(item)
        }

        // Every way of closing the dialog ends here: playback is stopped if it is running, then
        // the player is released.
        dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(di: DialogInterface?) {
                if (mediaPlayer.isPlaying) {
                    mediaPlayer?.stop()
                }
                mediaPlayer.release()
            }
        })
    }

    /**
     * Show the files of the clicked folder
     */
    override fun onItemClick(item: GalleryFolder) {
        populateGalleryFiles(item)
    }

    override fun shareGalleryItem(item: GalleryItem) {
        (activity as MainSwitcherActivity).intentStartedDontFinish = true
        val file = File(item.location)
        val photoURI = FileProvider.getUriForFile(
            requireActivity(),
            requireActivity().applicationContext.packageName.toString() + ".provider",
            file
        )

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "video/*"
        shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
        startActivity(Intent.createChooser(shareIntent, resources.getString(R.string.share)))
    }

    /**
     * Reuses the generic delete dialog layout and sets its title, question and button text for a
     * file.
     */
    override fun deleteGalleryItem(item: GalleryItem) {
        val dialog = Dialog(requireActivity())
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(requireActivity().layoutInflater.inflate(R.layout.dialog_delete, null))
        dialog.show()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        (dialog.findViewById<TextView>(R.id.dialog_delete_title)).text =
            getString(R.string.delete_file)
        (dialog.findViewById<TextView>(R.id.dialog_delete_question)).text =
            getString(R.string.delete_file_text)
        (dialog.findViewById<Button>(R.id.dialog_delete_yes_button)).text =
            getString(R.string.delete)

        dialog.findViewById<Button>(R.id.dialog_delete_no_button).setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.dialog_delete_yes_button).setOnClickListener {
            // Disabling the button first stops a second tap from running the delete twice.
            dialog.findViewById<Button>(R.id.dialog_delete_yes_button).isEnabled = false
            deleteFile(item)
            dialog.dismiss()
        }
    }

    /**
     * Deletes the file on disk if it exists, then its database row, then the matching adapter
     * entry found by uid. For example, with item uids [4, 7, 9], deleting 7 finds index 1, removes
     * it from items and calls notifyItemRemoved(1).
     */
    private fun deleteFile(item: GalleryItem) {
        val file = File(item.location)
        if (file.exists()) {
            file.delete()
        }
        AppController.databaseInstance.galleryDao().delete(item)
        var indexOfElement = -1

        indexOfElement = galleryAdapter.items.indices.firstOrNull {
            galleryAdapter.items[it].uid == item.uid
        } ?: indexOfElement

        galleryAdapter.items.removeAt(indexOfElement)
        galleryAdapter.notifyItemRemoved(indexOfElement)
    }

    override fun start() {
        mediaPlayer.start()
    }

    override fun pause() {
        mediaPlayer.pause()
    }

    /**
     * The MediaController polls these getters; if the player throws in its current state, they
     * report 0 or false instead.
     */
    override fun getDuration(): Int {
        try {
            return mediaPlayer.duration
        }catch (e : Exception){
            return 0
        }
    }

    override fun getCurrentPosition(): Int {
        try {
            return mediaPlayer.currentPosition
        }catch (e : Exception){
            return 0
        }
    }

    override fun seekTo(pos: Int) {
        mediaPlayer.seekTo(pos)
    }

    override fun isPlaying(): Boolean {
        try {
            return mediaPlayer.isPlaying
        }catch (e : Exception){
            return false
        }
    }

    /**
     * No buffer progress is ever reported.
     */
    override fun getBufferPercentage(): Int {
        return 0
    }


    override fun getAudioSessionId(): Int {
        return mediaPlayer.audioSessionId
    }

    /**
     * All three return true, so the controller keeps pause and seeking in both directions enabled.
     */
    override fun canPause(): Boolean {
        return true
    }

    override fun canSeekBackward(): Boolean {
        return true
    }

    override fun canSeekForward(): Boolean {
        return true
    }

}
