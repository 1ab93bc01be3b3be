/*
 * Binds Template items into a RecyclerView of image cards, each showing a local background image
 * with a remote frame drawn over it through Picasso. Because holders are reused, each bind resets
 * alpha and the background image, and it loads the frame only for values starting with "http".
 * Clicking a card fetches that frame again as a Bitmap into a Target held in pendingTargets until
 * Picasso reports back. The position, template and bitmap are then passed to the
 * AdapterTemplateListener.
 */
package com.garrilin.switcher.adapter

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.garrilin.switcher.R
import com.garrilin.switcher.interfaces.AdapterTemplateListener
import com.garrilin.switcher.model.Template
import com.garrilin.switcher.util.Logger

class TemplateAdapter(private val items: ArrayList<Template>, private val context: Activity, private val adapterTemplateListener: AdapterTemplateListener) :
    RecyclerView.Adapter<TemplateAdapter.ViewHolder>(){

    private val TAG: String = TemplateAdapter::class.java.name

    /**
     * Picasso keeps only a weak reference to a Target, so each click target is held here until
     * onBitmapLoaded or onBitmapFailed removes it; otherwise it could be collected before any
     * callback arrives.
     */
    private val pendingTargets = HashSet<Target>()


    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.item_image, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Logger.log(TAG, "item: ${items.get(position).toString()}")

        holder.item_background_image.visibility = View.VISIBLE

        holder.item_background_background_image.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // Shadowed items dim both layers to 0.4; the else branch restores 1 so a reused holder
        // does not keep an earlier item's dimming.
        if (items[position].showShadow) {
            holder.item_background_background_image.alpha = 0.4f
            holder.item_background_image.alpha = 0.4f
        } else  {
            holder.item_background_background_image.alpha = 1f
            holder.item_background_image.alpha = 1f
        }
        // A null URI falls back to empty_background, which also replaces whatever image a reused
        // holder showed before.
        if (items[position].localImageUri != null) {
            holder.item_background_background_image.setImageURI(Uri.parse(items[position].localImageUri))
        } else {
            holder.item_background_background_image.setImageResource(R.drawable.empty_background)
        }

        if (!items[position].lastFrame.isNullOrBlank() && items[position].lastFrame!!.startsWith("http")) {
            Picasso.get().load(Uri.parse(items[position].lastFrame)).into(holder.item_background_image)
        }

        holder.item_background_wrapper.setOnClickListener {
            val target = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    pendingTargets.remove(this)
                    // A null bitmap is ignored, so the listener is only ever called with a loaded
                    // image.
                    bitmap?.let {
                        adapterTemplateListener.onItemClick(position, items[position], it)
                    }
                }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                    pendingTargets.remove(this)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }
            }

            // Without an http frame URL the click starts no load and the listener is not called.
            if (!items[position].lastFrame.isNullOrBlank() && items[position].lastFrame!!.startsWith("http")) {
                pendingTargets.add(target)
                Picasso.get().load(Uri.parse(items[position].lastFrame)).into(target)
            }
        }

        if (!items[position].lastFrame.isNullOrBlank() && items[position].lastFrame!!.startsWith("http")) {
            Picasso.get().load(Uri.parse(items[position].lastFrame)).into(holder.item_background_image)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val item_background_wrapper = view.findViewById<ConstraintLayout>(R.id.item_background_wrapper)
        val item_background_background_image = view.findViewById<ImageView>(R.id.item_background_background_image)
        /**
         * The three views are looked up once per inflated layout, so each bind reuses them instead
         * of searching the view tree again.
         */
        val item_background_image = view.findViewById<ImageView>(R.id.item_background_image)
    }
}
