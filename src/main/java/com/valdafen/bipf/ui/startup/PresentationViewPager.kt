/*
 * Changes only how fast pages move. setDurationScroll swaps ViewPager's scroller for one with a
 * decelerating curve that ignores the duration ViewPager computes. It must be called on each pager
 * instance, and it affects only scrolls started after the call.
 */
package com.valdafen.bipf.ui.startup

import android.content.Context
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose smooth page changes take a set time.
 */
class PresentationViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    /**
     * Page changes scroll over [millis] milliseconds. ViewPager keeps its Scroller private, so it
     * is replaced through reflection.
     */
    fun setDurationScroll(millis: Int) {
        val field = ViewPager::class.java.getDeclaredField("mScroller")
        field.isAccessible = true
        field.set(this, object : Scroller(context, DecelerateInterpolator()) {
            override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
                // The passed duration is dropped: with millis 800, every page change takes 800 ms,
                // whether it moves one page or several.
                super.startScroll(startX, startY, dx, dy, millis)
            }
        })
    }
}
