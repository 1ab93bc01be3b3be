package com.garrilin.switcher.ui.activity

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.garrilin.switcher.R
import com.garrilin.switcher.adapter.DragAndDropAdapter
import com.garrilin.switcher.adapter.SourceAdapter
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.interfaces.CommonFunctionsListener
import com.garrilin.switcher.interfaces.ItemsReorderListener
import com.garrilin.switcher.interfaces.VonageListener
import com.garrilin.switcher.model.Source
import com.garrilin.switcher.model.source.ImageSource
import com.garrilin.switcher.model.source.SoundSource
import com.garrilin.switcher.model.source.StreamSource
import com.garrilin.switcher.ui.fragment.addsource.AddSourceFragment
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.PreferencesManager

class MainSwitcherActivity : BaseActivity(), CommonFunctionsListener, ItemsReorderListener, VonageListener, AdapterListener {

    internal val TAG = MainSwitcherActivity::class.java.name

    var sourceAdapter: SourceAdapter? = null
    private lateinit var sourceAudioAdapter: SourceAdapter
    private lateinit var sourceLiveAdapter: SourceAdapter

    private fun initSources() {
        Logger.log(TAG, "initSources")
        sourceAdapter = SourceAdapter(
            ArrayList(),
            this,
            this,
            this
        )
        ItemTouchHelper(DragAndDropAdapter(sourceAdapter!!, this)).attachToRecyclerView(findViewById(R.id.switcher_sources_recycler))
        // With no item animator, moves and inserts redraw at once instead of animating.
        findViewById<RecyclerView>(R.id.switcher_sources_recycler).itemAnimator = null
        // The main grid's column count comes from preferences, while the live and audio grids are
        // fixed at 3 and 6.
        findViewById<RecyclerView>(R.id.switcher_sources_recycler).layoutManager = GridLayoutManager(this, PreferencesManager.numberOfGridColumns)
        findViewById<RecyclerView>(R.id.switcher_sources_recycler).adapter = sourceAdapter

        sourceLiveAdapter = SourceAdapter(
            ArrayList(),
            this,
            this,
            this
        )
        ItemTouchHelper(
            DragAndDropAdapter(
                sourceLiveAdapter,
                this
            )
        ).attachToRecyclerView(findViewById(R.id.switcher_sources_live_recycler))
        findViewById<RecyclerView>(R.id.switcher_sources_live_recycler).itemAnimator = null
        findViewById<RecyclerView>(R.id.switcher_sources_live_recycler).layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.switcher_sources_live_recycler).adapter = sourceLiveAdapter

        sourceAudioAdapter = SourceAdapter(
            ArrayList(),
            this,
            this,
            this
        )
        ItemTouchHelper(
            DragAndDropAdapter(
                sourceAudioAdapter,
                this
            )
        ).attachToRecyclerView(findViewById(R.id.switcher_sources_audio_recycler))
        findViewById<RecyclerView>(R.id.switcher_sources_audio_recycler).itemAnimator = null
        findViewById<RecyclerView>(R.id.switcher_sources_audio_recycler).layoutManager = GridLayoutManager(this, 6)
        findViewById<RecyclerView>(R.id.switcher_sources_audio_recycler).adapter = sourceAudioAdapter

        // The order of addAll sets the display order: combinations, then animations, then
        // dashboard images.
        val sources = ArrayList<Source>()
        val combinations = AppController.databaseInstance.combinationDao().all
        val animations = AppController.databaseInstance.animationsSourceDao().all
        val liveImages = AppController.databaseInstance.imageSourceDao().allForDashboard
        sources.addAll(combinations)
        sources.addAll(animations)
        sources.addAll(liveImages)

        val audios = AppController.databaseInstance.soundEffectSourceDao().all
        // The live grid gets nothing from the database here; it fills only through addNewSource.
        sourceAudioAdapter.items.addAll(audios)
        sourceAudioAdapter.notifyDataSetChanged()

        sourceAdapter!!.items.addAll(sources)
        sourceAdapter!!.notifyDataSetChanged()

        Logger.log(TAG, "initSources sourceLiveAdapter set")

        findViewById<ImageView>(R.id.switcher_add_source_button).setOnClickListener {
            openFragment(AddSourceFragment.newInstance(), true, findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id)
        }
    }

    /**
     * The cast throws ClassCastException unless adapter is a SourceAdapter. Both positions must be
     * valid indices of its items.
     */
    override fun reorderItems(fromPosition: Int, toPosition: Int, adapter: Any) {
        Logger.log(TAG, "reorderItems, adapter: $adapter, fromPosition: $fromPosition, toPosition: $toPosition")
        (adapter as SourceAdapter).let {
            // Remove-then-insert leaves the item at toPosition in the final list: [A,B,C] moving
            // 0→2 gives [B,C] and then [B,C,A]. This matches the single notifyItemMoved below.
            val source = it.items[fromPosition] as Source
            it.items.removeAt(fromPosition)
            it.items.add(toPosition, source)

            it.notifyItemMoved(fromPosition, toPosition)
            // Only ImageSource items are saved, and every one of them is rewritten. Its order is
            // its index in the whole mixed list, so other item types still count toward the
            // numbers.
            it.items.forEachIndexed { index, item ->
                if (item is ImageSource) {
                    Logger.log(TAG, "reorderItems, update element position in database: $item")
                    item.order = index
                    AppController.databaseInstance.imageSourceDao().update(item)
                }
            }
        }
    }

    fun addNewSource(source: Source, closeSideMenu: Boolean) {
        if (closeSideMenu) {
            // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears the whole back stack,
            // closing every open side fragment before the wrapper is hidden.
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            findViewById<ConstraintLayout>(R.id.switcher_fragment_full_wrapper).visibility = View.GONE
        }

        // Insert position; -1 appends the source at the end of the list
        var position = -1

        Logger.log(TAG, "addNewSource, source: $source, position: $position")

        // StreamSource goes to the live grid, SoundSource to the audio grid, and every other
        // Source to the main grid.
        if (source is StreamSource) {
            if (position != -1) {
                findViewById<RecyclerView>(R.id.switcher_sources_live_recycler).smoothScrollToPosition(position)
                sourceLiveAdapter.items.add(position, source)
                // The list has already changed on the calling thread; only the notification and
                // scroll are posted to the UI thread.
                runOnUiThread {
                    sourceLiveAdapter.notifyItemInserted(position)
                    findViewById<RecyclerView>(R.id.switcher_sources_live_recycler).smoothScrollToPosition(position)
                }
            } else {
                sourceLiveAdapter.items.add(source)
                runOnUiThread {
                    // After the append, size - 1 is the new item's index; with 4 items it is 3.
                    sourceLiveAdapter.notifyItemInserted(sourceLiveAdapter.items.size - 1)
                    findViewById<RecyclerView>(R.id.switcher_sources_live_recycler).smoothScrollToPosition(sourceLiveAdapter.items.size - 1)
                }
            }
        } else if (source is SoundSource) {
            sourceAudioAdapter.items.add(source)
            runOnUiThread {
                sourceAudioAdapter.notifyItemInserted(sourceAudioAdapter.items.size - 1)
                findViewById<RecyclerView>(R.id.switcher_sources_audio_recycler).smoothScrollToPosition(sourceAudioAdapter.items.size - 1)
            }
        } else {
            if (position != -1) {
                sourceAdapter!!.items.add(position, source)
                runOnUiThread {
                    sourceAdapter!!.notifyItemInserted(position)
                    findViewById<RecyclerView>(R.id.switcher_sources_recycler).smoothScrollToPosition(position)
                }
            } else {
                sourceAdapter!!.items.add(source)
                runOnUiThread {
                    sourceAdapter!!.notifyItemInserted(sourceAdapter!!.items.size - 1)
                    findViewById<RecyclerView>(R.id.switcher_sources_recycler).smoothScrollToPosition(sourceAdapter!!.items.size - 1)
                }
            }
        }
    }
}
