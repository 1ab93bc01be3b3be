/*
 * Shows the user's notes in a list that is fetched from the server through Retrofit and RxJava and
 * kept in noteWrapperList. onStart either fetches, when that list is empty, or redraws the list it
 * already holds. getNotes stores the reply, or an empty list on error, and then calls
 * populateNotes, which switches between the recycler and the empty-state layout. Tapping a note or
 * the add button opens AddNoteFragment in the activity's right-hand wrapper. reloadNotes lets
 * other code force a fresh fetch.
 */
package com.garrilin.switcher.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrilin.switcher.R
import com.garrilin.switcher.adapter.NotesAdapter
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.model.NoteWrapper
import com.garrilin.switcher.util.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

private const val ARG_PARAM_OUTPUTS = "outputs"

class NotesFragment : BaseFragment(), AdapterListener {

    companion object {
        @JvmStatic
        fun newInstance() = NotesFragment()
    }

    private var notesAdapter: NotesAdapter? = null
    private val TAG = NotesFragment::class.java.name
    var noteWrapperList = ArrayList<NoteWrapper>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notes, container, false)
    }

    override fun onStart() {
        super.onStart()

        // An empty list triggers a fetch, so a server that returns no notes is asked again on
        // every start, while a filled list is only redrawn.
        if (noteWrapperList.isEmpty()) {
            getNotes()
        } else {
            populateNotes()
        }

        // The click listener is set again on each start, and AddNoteFragment is opened without a
        // note id here, unlike in onItemClick.
        view!!.findViewById<ImageView>(R.id.notes_add_button).setOnClickListener { v ->
            commonFunctionsListener.openFragment(
                AddNoteFragment.newInstance(), true,
                requireActivity().findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id
            )
        }
    }


    private fun getNotes() {
        Logger.log(TAG, "response getNotes call")
        // Asks for notes sorted by createdOn in descending order; the call runs on the io
        // scheduler and the result is handled on the main thread, where views may be touched.
        AppController.retrofit.create(ApiInterface::class.java).getNotes("createdOn", "desc")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ noteWrapperList ->
                Logger.log(TAG, "response getNotes " + noteWrapperList)
                // The reply replaces the held list, and the cast assumes the API hands back an
                // ArrayList.
                this@NotesFragment.noteWrapperList = noteWrapperList as ArrayList<NoteWrapper>
                populateNotes()
            }, { throwable ->
                Logger.logError(TAG, "getNotes err " + throwable.message)
                // On failure the list is cleared, so the empty-state layout shows instead of old
                // notes and the next onStart fetches again.
                this@NotesFragment.noteWrapperList = ArrayList()
                populateNotes()
            })
    }

    private fun populateNotes() {
        Logger.log(TAG, "populateNotes " + noteWrapperList)
        // A reply that arrives while the view is gone only updates the list; onStart shows it.
        if (view == null) return

        // After this branch, exactly one of the recycler and the empty-state wrapper is visible.
        if (noteWrapperList.isEmpty()) {
            view!!.findViewById<RecyclerView>(R.id.notes_recycler)?.visibility = View.GONE
            view!!.findViewById<ConstraintLayout>(R.id.notes_nothing_wrapper)?.visibility = View.VISIBLE
        } else {
            view!!.findViewById<ConstraintLayout>(R.id.notes_nothing_wrapper)?.visibility = View.GONE
            view!!.findViewById<RecyclerView>(R.id.notes_recycler)?.visibility = View.VISIBLE
            // A new adapter and layout manager are built on every call, so the recycler always
            // shows the current list instance.
            notesAdapter = NotesAdapter(noteWrapperList, requireActivity(), this)
            view!!.findViewById<RecyclerView>(R.id.notes_recycler)?.layoutManager = LinearLayoutManager(
                activity,
                LinearLayoutManager.VERTICAL, false
            )
            view!!.findViewById<RecyclerView>(R.id.notes_recycler)?.adapter = notesAdapter
        }
    }

    /**
     * The item is cast to NoteWrapper, and its id is passed so that AddNoteFragment opens that
     * note.
     */
    override fun onItemClick(position: Int, item: Any?) {
        commonFunctionsListener.openFragment(
            AddNoteFragment.newInstance((item as NoteWrapper).id),
            true, requireActivity().findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id
        )
    }

    /**
     * Fetches even when the list is already filled, unlike onStart.
     */
    fun reloadNotes() {
        getNotes()
    }
}
