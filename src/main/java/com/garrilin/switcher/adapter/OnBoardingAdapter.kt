/*
 * Supplies onboarding carousel pages to a ViewPager. instantiateItem inflates item_onboarding for
 * a position and fills in its title, two messages and background image. It then adds the view to
 * the container and returns that same view as the page key. isViewFromObject matches pages by that
 * identity, and destroyItem removes the view again.
 */
package com.garrilin.switcher.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.squareup.picasso.Picasso
import com.garrilin.switcher.R
import com.garrilin.switcher.model.CarouselItem

class OnBoardingAdapter(val context: Context, val items: List<CarouselItem>) : PagerAdapter() {

	override fun getCount(): Int {
		return items.size
	}

	override fun isViewFromObject(view: View, obj: Any): Boolean {
		// The key returned by instantiateItem is the page view itself, so an identity check is
		// enough.
		return view === obj
	}

	override fun instantiateItem(container: ViewGroup, position: Int): Any {
		val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		val view: View = inflater.inflate(R.layout.item_onboarding, null)
		val background_image: ImageView = view.findViewById(R.id.item_onboarding_background_image)
		val title: TextView = view.findViewById(R.id.item_onboarding_title)
		val message_1: TextView = view.findViewById(R.id.item_onboarding_message_1)
		val message_2: TextView = view.findViewById(R.id.item_onboarding_message_2)
		// Picasso loads the background image asynchronously into the image view.
		Picasso.get().load(items[position].background).into(background_image)
		title.text = items[position].title
		message_1.text = items[position].message1
		message_2.text = items[position].message2
		container.addView(view)
		return view
	}

	override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
		container.removeView(obj as View?)
	}
}
