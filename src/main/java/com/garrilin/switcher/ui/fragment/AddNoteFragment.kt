/*
 * Edits a note, made of a title and a list of text rows, shown in the side menu. It either creates
 * a new note or changes one loaded from the server by id. With no id the form starts with one
 * empty row; otherwise getNoteById fetches the note and populateForm adds one row per item. Each
 * row's tag holds its item's server id, or null for a row added locally, and
 * validFormAndCreateNoteWrapper turns the rows back into Note objects using that tag. saveNote
 * posts a new note in one request; for an existing note it sends the note and each item separately
 * and waits for all of them. After a successful save or delete the menu closes and the host
 * MainSwitcherActivity reloads its notes.
 */
package com.garrilin.switcher.ui.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.garrilin.switcher.R
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.model.Note
import com.garrilin.switcher.model.NoteAddDTO
import com.garrilin.switcher.model.NoteWrapper
import com.garrilin.switcher.ui.activity.BaseActivity
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.util.Logger

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Key of the note id in the arguments. newInstance and onCreate write and read the same key "id"
 * as a literal.
 */
private const val ARG_PARAM_ID = "id"

class AddNoteFragment : BaseFragment() {

    /**
     * Server id of the note being edited. Null or blank means the form creates a new note, and
     * this choice drives the branches in onStart, saveNote and the delete button.
     */
    private var id: String? = null
    private val TAG = AddNoteFragment::class.java.name

    companion object {

        @JvmStatic
        fun newInstance(id: String? = null) =
                AddNoteFragment().apply {
                    val bundle = Bundle()
                    bundle.putString("id", id)
                    arguments = bundle
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A fragment made with newInstance() stores the key with a null value, so id stays
            // null for a new note.
            id = it.getString("id")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_note, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The listeners are set in onStart rather than once, so they are set again each time the
        // fragment starts.
        requireView().findViewById<ImageView>(R.id.add_note_close_button).setOnClickListener { commonFunctionsListener?.closeRightMenu() }
        requireView().findViewById<Button>(R.id.add_note_cancel_button).setOnClickListener {
            requireActivity().onBackPressed()
        }
        requireView().findViewById<Button>(R.id.add_note_save_button).setOnClickListener {
            saveNote()
        }
        // onStart runs again when the fragment returns to the screen with its view kept. Checking
        // for existing rows stops a second empty row being added, or the note being fetched and
        // its rows appended twice.
        val notesEmpty = requireView().findViewById<LinearLayout>(R.id.add_note_notes_linear_wrapper).childCount == 0
        if (id.isNullOrBlank()) {
            if (notesEmpty) addNoteView(null)
            // A new note has nothing on the server to delete, so the delete button is hidden.
            requireView().findViewById<Button>(R.id.add_note_delete_button).visibility = View.GONE
        } else {
            if (notesEmpty) getNoteById(id!!)
            requireView().findViewById<Button>(R.id.add_note_delete_button).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.add_note_delete_button).setOnClickListener {
                showDeleteNoteWrapperDialog(id)
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun getNoteById(id: String) {
        val apiInterface = AppController.retrofit.create(ApiInterface::class.java)
        // The request runs on the io scheduler and its result arrives on the main thread, where
        // views can be changed.
        apiInterface.getNoteById(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            Logger.log(TAG, "getNoteById, response: $response")
                            // The view may be gone by the time the response arrives, so the form
                            // is filled only while the view exists.
                            if (view != null) populateForm(response)
                        },
                        { throwable ->
                            if (activity != null) {
                                Logger.logError(TAG, "getNoteById, error:", throwable, true)
                                // A note that cannot be loaded closes the menu rather than leaving
                                // an empty form open.
                                commonFunctionsListener?.closeRightMenu()
                            }
                        }
                )
    }

    /**
     * Setam datele din obiectul noteWrapper in campurile din formular
     */
    private fun populateForm(noteWrapper: NoteWrapper) {
        requireView().findViewById<EditText>(R.id.add_note_title_edittext).setText(noteWrapper.title)
        // A note without items still gets one empty row, so there is a field to type in. A note
        // with three items gets three rows, in their list order.
        if (!noteWrapper.items.isNullOrEmpty()) {
            for (item in noteWrapper.items!!) {
                addNoteView(item)
            }
        } else {
            addNoteView(null)
        }
    }

    /**
     * Inflates one row, fills it from the note (or leaves it empty for null), appends it to the
     * rows container and focuses its text field. The row's own add button appends another empty
     * row at the end of the list.
     */
    private fun addNoteView(note: Note? = null) {
        Logger.log(TAG, "addNoteView: $note")
        val noteField = requireActivity().layoutInflater.inflate(R.layout.part_note, null)
        noteField.findViewById<EditText>(R.id.part_note_edittext).setText(note?.value)

        val param = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        param.setMargins(0, 0, 0, 0)
        noteField.findViewById<ConstraintLayout>(R.id.part_note_wrapper).layoutParams = param
        noteField.findViewById<ImageView>(R.id.part_note_add_button).setOnClickListener {
            addNoteView(null)
        }

        // The count is taken before this row is added. A row added to an empty list gets no remove
        // button, while each row added after it does.
        if(requireView().findViewById<LinearLayout>(R.id.add_note_notes_linear_wrapper).childCount > 0) {
            noteField.findViewById<ImageView>(R.id.part_note_remove_button).visibility = View.VISIBLE
            noteField.findViewById<ImageView>(R.id.part_note_remove_button).setOnClickListener {
                showDeleteNoteDialog(note, noteField)
            }
        }

        // The tag carries the item's server id, or null for a new row.
        // validFormAndCreateNoteWrapper and showDeleteNoteDialog both read it.
        noteField.tag = note?.id
        requireView().findViewById<LinearLayout>(R.id.add_note_notes_linear_wrapper).addView(noteField)
        noteField.findViewById<EditText>(R.id.part_note_edittext).requestFocus()
        Logger.log(TAG, "addNoteView addView noteField.tag ${noteField.tag}")
    }

    private fun saveNote() {
        (requireActivity() as BaseActivity).hideKeyboard(requireView().findViewById<Button>(R.id.add_note_save_button))
        val noteWrapper = validFormAndCreateNoteWrapper()
        // If validation fails, nothing is sent and the save button stays enabled.
        if (noteWrapper != null) {
            // Save is disabled while the requests run, so a second tap cannot send the note twice.
            // The failure paths turn it back on.
            requireView().findViewById<Button>(R.id.add_note_save_button).isEnabled = false
            if (id.isNullOrBlank()) {
                addNewNoteWrapper(noteWrapper)
            } else {
                editNote(id!!, noteWrapper)
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun addNewNoteWrapper(noteWrapper: NoteWrapper) {
        val apiInterface = AppController.retrofit.create(ApiInterface::class.java)
        // Posts the whole note, with all its items, in one request. On success it records the
        // event, closes the menu and has the host reload the notes.
        apiInterface.addNoteWrapper(noteWrapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            Logger.log(TAG, "addNewNote, response: $response")
                            // The fragment may have been detached while the request ran, so the UI
                            // is touched only while it still has an activity.
                            if (activity != null) {
                                FirebaseAnalyticsTracker.trackAddNote(requireActivity())
                                commonFunctionsListener?.closeRightMenu()
                                (requireActivity() as MainSwitcherActivity).reloadNotes()
                            }
                        },
                        { throwable ->
                            if (activity != null) {
                                Logger.logError(TAG, "addNewNote, error:", throwable, true)
                                (requireActivity() as BaseActivity).showOkDialog(getString(R.string.cannot_add_the_note), "")
                                requireView().findViewById<Button>(R.id.add_note_save_button)?.isEnabled = true
                            }
                        }
                )
    }

    @SuppressLint("CheckResult")
    private fun editNote(id: String, noteWrapper: NoteWrapper) {
        // Counts the wrapper request and the item requests still running. The menu closes and the
        // notes reload only after all of them succeed; the first failure shows a dialog and turns
        // save back on.
        var pending = 1 + (noteWrapper.items?.size ?: 0)
        // Makes sure only the first failure shows a dialog, and that no later success reports the
        // save as finished.
        var failed = false
        // Every callback is observed on the main thread, so pending and failed change on one
        // thread only. Example: a note with three items starts at 4. Three successes and one
        // failure bring pending to 0 with failed set, so the dialog shows once and the notes are
        // not reloaded.
        fun onRequestDone(success: Boolean) {
            pending--
            if (!success && !failed) {
                failed = true
                if (activity != null) {
                    (requireActivity() as BaseActivity).showOkDialog(getString(R.string.cannot_add_the_note), "")
                    view?.findViewById<Button>(R.id.add_note_save_button)?.isEnabled = true
                }
            } else if (pending == 0 && !failed && activity != null) {
                FirebaseAnalyticsTracker.trackEditNote(requireActivity())
                commonFunctionsListener?.closeRightMenu()
                (requireActivity() as MainSwitcherActivity).reloadNotes()
            }
        }
        val apiInterface = AppController.retrofit.create(ApiInterface::class.java)
        apiInterface.editNoteWrapper(id, noteWrapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            Logger.log(TAG, "editNote, response: $response")
                            // A response that arrives but is not successful counts as a failure,
                            // the same as an error.
                            onRequestDone(response.isSuccessful)
                        },
                        { throwable ->
                            if (activity != null) {
                                Logger.logError(TAG, "editNote, error:", throwable, true)
                            }
                            onRequestDone(false)
                        }
                )
        if (!noteWrapper.items.isNullOrEmpty()) {
            for (item in noteWrapper.items!!) {
                // A row without an id is new and is posted as a new item of this note. A row with
                // an id is updated by its own id.
                if (item.id.isNullOrBlank()) {
                    val noteAddDTO = NoteAddDTO(id, item.value, 0L)
                    Logger.log(TAG, "addNote, request: $noteAddDTO")
                    apiInterface.addNote(noteAddDTO)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    { response -> Logger.log(TAG, "addNote, response: $response"); onRequestDone(response.isSuccessful) },
                                    { throwable -> if (activity != null) { Logger.logError(TAG, "addNote, error:", throwable, true) }; onRequestDone(false) }
                            )
                } else {
                    apiInterface.editNote(item.id!!, item)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    { response -> Logger.log(TAG, "editNote, response: $response"); onRequestDone(response.isSuccessful) },
                                    { throwable -> if (activity != null) { Logger.logError(TAG, "editNote, error:", throwable, true) }; onRequestDone(false) }
                            )
                }
            }
        }
    }

    /**
     * Afisam dialogul de confirmare pentru stergerea unei notite
     */
    private fun showDeleteNoteDialog(note: Note?, noteField: View) {
        val deleteDialog = Dialog(requireActivity())
        // requestFeature must be called before setContentView, or the platform throws.
        deleteDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        deleteDialog.setContentView(requireActivity().layoutInflater.inflate(R.layout.dialog_delete, null))
        deleteDialog.show()
        // The transparent window background leaves only the inflated dialog layout visible.
        deleteDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        deleteDialog.findViewById<TextView>(R.id.dialog_delete_title).text = getString(R.string.delete_note)
        deleteDialog.findViewById<TextView>(R.id.dialog_delete_question).text = getString(R.string.delete_note_text)
        deleteDialog.findViewById<Button>(R.id.dialog_delete_yes_button).text = getString(R.string.delete)
        deleteDialog.findViewById<Button>(R.id.dialog_delete_no_button).setOnClickListener { deleteDialog.dismiss() }
        deleteDialog.findViewById<Button>(R.id.dialog_delete_yes_button).setOnClickListener {
            // Yes is disabled at once, so a double tap cannot start two deletes.
            deleteDialog.findViewById<Button>(R.id.dialog_delete_yes_button).isEnabled = false
            // A tagged row exists on the server, so it is removed from the list only after the
            // server deletes it. An untagged row was never saved and is removed from the form
            // directly.
            if(noteField.tag != null) {
                deleteNoteById(note!!.id!!, noteField)
            } else {
                requireView().findViewById<LinearLayout>(R.id.add_note_notes_linear_wrapper).removeView(noteField)
            }
            deleteDialog.dismiss()
        }
    }

    /**
     * Uses the same dialog as for a single row, but confirming deletes the whole note. The id
     * passed in comes from onStart, where the delete button is wired only for a note with an id.
     */
    private fun showDeleteNoteWrapperDialog(id: String?) {
        val deleteDialog = Dialog(requireActivity())
        deleteDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        deleteDialog.setContentView(requireActivity().layoutInflater.inflate(R.layout.dialog_delete, null))
        deleteDialog.show()
        deleteDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        deleteDialog.findViewById<TextView>(R.id.dialog_delete_title).text = getString(R.string.delete_note)
        deleteDialog.findViewById<TextView>(R.id.dialog_delete_question).text = getString(R.string.delete_note_text)
        deleteDialog.findViewById<Button>(R.id.dialog_delete_yes_button).text = getString(R.string.delete)
        deleteDialog.findViewById<Button>(R.id.dialog_delete_no_button).setOnClickListener { deleteDialog.dismiss() }
        deleteDialog.findViewById<Button>(R.id.dialog_delete_yes_button).setOnClickListener {
            deleteDialog.findViewById<Button>(R.id.dialog_delete_yes_button).isEnabled = false
            deleteNoteWrapperById(id!!)
            deleteDialog.dismiss()
        }
    }

    /**
     * Stergem o notita pe server
     */
    @SuppressLint("CheckResult")
    private fun deleteNoteWrapperById(id: String) {
        val apiInterface = AppController.retrofit.create(ApiInterface::class.java)
        apiInterface.deleteNoteWrapperById(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            Logger.log(TAG, "deleteNoteWrapperById, response: $response")
                            // On success the menu closes and the notes reload. On failure the
                            // error is only logged and the form stays open.
                            if (activity != null) {
                                FirebaseAnalyticsTracker.trackDeleteNote(requireActivity())
                                commonFunctionsListener?.closeRightMenu()
                                (requireActivity() as MainSwitcherActivity).reloadNotes()
                            }
                        },
                        { throwable ->
                            if (activity != null) {
                                Logger.logError(TAG, "deleteNoteWrapperById, error:", throwable, true)

                            }
                        }
                )
    }

    /**
     * Stergem o notita pe server
     */
    @SuppressLint("CheckResult")
    private fun deleteNoteById(id: String, noteField: View) {
        val apiInterface = AppController.retrofit.create(ApiInterface::class.java)
        apiInterface.deleteNoteById(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            Logger.log(TAG, "deleteNoteById, response: $response")
                            // The row is removed through view?, because the view may have been
                            // destroyed while the request ran. Activity is checked separately
                            // before reloading the notes.
                            view?.findViewById<LinearLayout>(R.id.add_note_notes_linear_wrapper)?.removeView(noteField)
                            if (activity != null) {
                                (requireActivity() as MainSwitcherActivity).reloadNotes()
                            }
                        },
                        { throwable ->
                            if (activity != null) {
                                // On failure the row stays in the form.
                                Logger.logError(TAG, "deleteNoteById, error:", throwable, true)
                                requireView().findViewById<Button>(R.id.add_note_save_button)?.isEnabled = true
                            }
                        }
                )
    }

    /**
     * Valideaza campurile din formular.
     * Creaza un noteWrapper de de memoria locala.
     */
    private fun validFormAndCreateNoteWrapper(): NoteWrapper? {
        // A blank title stops the save with a dialog, and the method returns null.
        if (requireView().findViewById<EditText>(R.id.add_note_title_edittext).text.isNullOrBlank()) {
            (activity as BaseActivity).showOkDialog(getString(R.string.title_is_mandatory), "")
            return null
        }
        val noteWrapper = NoteWrapper("", requireView().findViewById<EditText>(R.id.add_note_title_edittext).text.toString())
        noteWrapper.items = ArrayList()
        for (position in 0 until requireView().findViewById<LinearLayout>(R.id.add_note_notes_linear_wrapper).childCount) {
            val child = requireView().findViewById<LinearLayout>(R.id.add_note_notes_linear_wrapper).getChildAt(position)
            // Every row must have text. One blank row stops the save, so each row has to be filled
            // or removed first.
            if(child.findViewById<EditText>(R.id.part_note_edittext).text.isNullOrBlank()) {
                (activity as BaseActivity).showOkDialog(getString(R.string.note_is_mandatory), "")
                return null
            }
            var id: String? = null
            // The tag set in addNoteView becomes the item id, so edited rows keep their server id
            // and new rows go out with null.
            if (child.tag != null) {
                id = child.tag.toString()
            }
            noteWrapper.items!!.add(Note(id, child.findViewById<EditText>(R.id.part_note_edittext).text.toString()))
        }
        return noteWrapper
    }
}
