/*
 * Supplies the intro ViewPager with one page per content entry. instantiateItem inflates the page,
 * fills the heading, text and image, adds the view to the container and returns that view as the
 * page key. isViewFromObject matches pages by identity, and destroyItem removes the same view.
 */
package com.dallaren.joyn.ui.adapters

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.dallaren.joyn.R
import com.dallaren.joyn.models.IntroPageContent
import com.dallaren.joyn.views.JoynTextView

class IntroPageAdapter(private val mContext: Context, private val content: List<IntroPageContent>) : PagerAdapter() {

	override fun getCount(): Int {
		return content.size
	}

	override fun isViewFromObject(view: View, obj: Any): Boolean {
		return view === obj
	}

	override fun instantiateItem(container: ViewGroup, position: Int): Any {

		val view = LayoutInflater.from(mContext).inflate(R.layout.intro_pager_item, container, false)
		// Destructuring follows component order: heading, text, then image resource id.
		val (heading, text, image) = content[position]
		val headingTextView: JoynTextView = view.findViewById(R.id.heading)
		val textTextView: JoynTextView = view.findViewById(R.id.text)
		val imageView: ImageView = view.findViewById(R.id.preRegistrationImage)

		headingTextView.setText(heading)
		textTextView.setText(text)
		imageView.setImageResource(image)
		container.addView(view)
		return view
	}


	override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
		// obj is the root view returned by instantiateItem, so the same view that was added is
		// removed.
		container.removeView(obj as LinearLayout)
	}


}
