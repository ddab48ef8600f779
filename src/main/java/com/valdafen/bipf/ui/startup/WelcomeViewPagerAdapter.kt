/*
 * Builds each page as a plain ImageView showing the drawable at that position, and uses the view
 * itself as the page key. isViewFromObject matches that key by identity and destroyItem removes
 * it, so a page the pager drops is rebuilt the next time it is shown.
 */
package com.valdafen.bipf.ui.startup

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter

/**
 * One intro page per drawable id.
 */
class WelcomeViewPagerAdapter(private val context: Context, private val images: List<Int>) : PagerAdapter() {

    override fun getCount(): Int = images.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(context)
        imageView.setImageResource(images[position])
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
