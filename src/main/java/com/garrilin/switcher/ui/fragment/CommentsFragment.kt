/*
 * Shows the comments that arrive through addNewComment in a list and lets the user put one on the
 * live video as an overlay or take it off again. Tapping a row goes to onItemClick, which first
 * renders the comment to a bitmap if it has none and then calls itself again to build a
 * CommentSource and add it to the live stream. At most one comment is active at a time, because
 * activating a row first removes whichever row is already active. The fragment and its adapter
 * share commentsList, and rows are refreshed through notifyItemChanged.
 */
package com.garrilin.switcher.ui.fragment

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrilin.switcher.R
import com.garrilin.switcher.adapter.CommentsAdapter
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.model.SocialMediaComment
import com.garrilin.switcher.model.source.CommentSource
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.util.Helper
import com.garrilin.switcher.util.ImageUtil
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.constants.AppConfig

class CommentsFragment : BaseFragment(), AdapterListener {

    private val TAG = CommentsFragment::class.java.name

    /**
     * Shared with the adapter and kept across view rebuilds, so comments added while the view is
     * gone still show up.
     */
    private var commentsList = ArrayList<SocialMediaComment>()

    private var adapter: CommentsAdapter? = null

    companion object {
        @JvmStatic
        fun newInstance() = CommentsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_comments, container, false)
    }

    override fun onStart() {
        super.onStart()

        Logger.log(TAG,"onstart")

        requireView().findViewById<RecyclerView>(R.id.comments_recycler)?.layoutManager =
            LinearLayoutManager(
                activity,
                LinearLayoutManager.VERTICAL,
                false
            )

        // A new adapter is made on every start but always wraps the same list.
        adapter = CommentsAdapter(commentsList, requireActivity(), this)
        requireView().findViewById<RecyclerView>(R.id.comments_recycler)?.adapter = adapter


        // Chooses between the list and the empty placeholder once per start; after that
        // addNewComment and resetComments switch them.
        if (commentsList.isNullOrEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.comments_recycler)?.visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.comments_nothing_wrapper)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.comments_nothing_wrapper)?.visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.comments_recycler)?.visibility = View.VISIBLE

        }
    }

    override fun onItemClick(position: Int, item: Any?) {
        val item = item as SocialMediaComment
        if (!item.activated) {
            // Only one comment is on air at a time, so any other active row is taken off before
            // this one goes on.
            val itemActivated = commentsList.find { it.activated }
            if (itemActivated != null) {
                removeCommentFromLiveSource(itemActivated)
            }
        }

        Logger.log(TAG,"item.bitmap " + item.bitmap)
        // Rendering is asynchronous; the callback stores the bitmap and runs onItemClick again,
        // which then takes the else branch. The result is dropped if the fragment is no longer
        // attached.
        if (item.bitmap == null) {
            requireActivity().let {
                ImageUtil.createBitmapFromComment(it, item, object : OnCommentBitmapReady {
                    override fun onCommentBitmapReady(bitmap: Bitmap) {
                        if (getActivity() != null) {
                            Logger.log(TAG,"item.bitmap")
                            item.bitmap = bitmap
                            onItemClick(position, item)
                        }
                    }
                }, AppConfig.CAMERA_MAX_WIDTH, AppConfig.CAMERA_MAX_HEIGHT)
            }
        } else {
            if (item.activated) {
                removeCommentFromLiveSource(item)
            } else {

                // Overlay size and margin are scaled relative to a 1280px wide frame
                val scaleRatio = (getActivity() as MainSwitcherActivity).videoSource!!.width() / 1280f
                val id = Helper.generateRandomString(12)
                // Worked example: with a 1920x1080 source, scaleRatio is 1.5 and offset is 75. A
                // 400x100 bitmap gives Rect(75, 855, 675, 1005), which pins it to the bottom left,
                // inset by the offset.
                val offset = 50 * scaleRatio
                val top = ((getActivity() as MainSwitcherActivity).videoSource!!.height().toFloat() - item.bitmap!!.height * scaleRatio - offset).toInt()
                val left = (item.bitmap!!.width * scaleRatio + offset).toInt()
                val bottom = ((getActivity() as MainSwitcherActivity).videoSource!!.height().toFloat() - offset).toInt()
                val rect = Rect(offset.toInt(), top, left, bottom)
                val imageSource = CommentSource(id, false, 0, false, rect)
                imageSource.bitmap = item.bitmap

                imageSource.addToLiveStream("comment-onItemClick", 1000)
                // The bitmap moves to the source and is cleared here, so the next tap on this row
                // renders it again before turning it off.
                item.bitmap = null

                item.activated = true

                item.commentSource = imageSource
                notifyItemChanged(item)
            }
        }
    }

    private fun removeCommentFromLiveSource(item: SocialMediaComment) {
        Logger.log(TAG,"item.imageSource" + item.commentSource)
        // Removal does nothing to the stream if no source was ever attached, but the row is still
        // marked inactive.
        item.commentSource?.removeFromLiveStream()
        item.activated = false
        notifyItemChanged(item)
    }

    /**
     * Also called while the view does not exist; the list is then shown by onStart.
     */
    fun addNewComment(comment: SocialMediaComment) {
        Logger.log(TAG,"addNewComment " + comment)
        view?.findViewById<RecyclerView>(R.id.comments_recycler)?.visibility = View.VISIBLE
        view?.findViewById<ConstraintLayout>(R.id.comments_nothing_wrapper)?.visibility = View.GONE

        // Duplicates are found by text and commenter name, and a repeated comment is ignored.
        if (!commentsList.isNullOrEmpty()) {
            val commentItem = commentsList.find {
                (it.comment == comment.comment && it.commenterName == comment.commenterName)
            }

            if (commentItem != null) {
                return
            }

        }

        commentsList.add(comment)
        // Adapter notifications and scrolling happen only when the list view exists.
        if (adapter != null && view?.findViewById<RecyclerView>(R.id.comments_recycler) != null) {
            adapter!!.notifyItemInserted(adapter!!.itemCount - 1)
            // Auto-scrolls only if the user was already at the bottom. With 10 items after the
            // insert, the last fully visible position must be 8 or more, so the row before the new
            // one was fully in view.
            if ((requireView().findViewById<RecyclerView>(R.id.comments_recycler)?.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition() >= adapter!!.itemCount - 2) {
                requireView().findViewById<RecyclerView>(R.id.comments_recycler)?.smoothScrollToPosition(adapter!!.itemCount - 1)
            }
        }
    }

    private fun notifyItemChanged(comment: SocialMediaComment) {
        Logger.log(TAG,"notifyItemChanged " + comment)
        // Rows are matched by comment text, commenter name and picture URL. This throws if the
        // adapter has not been created yet.
        val filteredItem =
            adapter?.items!!.indexOfFirst {
                (it.comment == comment.comment &&
                it.commenterName == comment.commenterName &&
                it.commenterPictureUrl == comment.commenterPictureUrl)
                        }

        // If no row matches, the index is -1 and nothing is refreshed.
        if (filteredItem >= 0) {
            // Callers may be on a background thread, such as the bitmap callback, so the adapter
            // is notified on the UI thread.
            requireActivity().runOnUiThread {
                adapter?.notifyItemChanged(filteredItem)
            }
        }
    }

    /**
     * Empties the shared list and shows the placeholder; it is safe to call without a view.
     */
    fun resetComments() {
        commentsList.clear()
        adapter?.notifyDataSetChanged()
        view?.findViewById<RecyclerView>(R.id.comments_recycler)?.visibility = View.GONE
        view?.findViewById<ConstraintLayout>(R.id.comments_nothing_wrapper)?.visibility = View.VISIBLE
    }

}
