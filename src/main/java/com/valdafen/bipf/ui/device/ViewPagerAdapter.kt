/*
 * Builds each page on demand: instantiateItem creates an ImageView, starts an asynchronous Glide
 * load of that URL, adds the view and returns it as the page key. isViewFromObject then matches
 * that key by identity, and destroyItem removes it. A page that is destroyed and needed again
 * loads its image anew.
 */
package com.valdafen.bipf.ui.device

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide

/**
 * One page per guide image URL, loaded with Glide.
 */
class ViewPagerAdapter(private val context: Context, private val imageUrls: Array<String>) : PagerAdapter() {

    override fun getCount(): Int = imageUrls.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        Glide.with(context).load(imageUrls[position]).into(imageView)
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast holds because instantiateItem always returns the view itself as the key.
        container.removeView(`object` as View)
    }
}
