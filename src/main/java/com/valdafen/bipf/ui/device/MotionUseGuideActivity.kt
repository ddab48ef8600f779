/*
 * Shows a swipeable guide made of four remote images. The URL array goes to ViewPagerAdapter,
 * which fills the pager, and the TabLayout is linked to the pager so it acts as a page indicator.
 * The back button only finishes the activity.
 */
package com.valdafen.bipf.ui.device

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.valdafen.bipf.R

class MotionUseGuideActivity:AppCompatActivity() {
    private val mImageUrls = arrayOf(
        "https://images.example/static/userapp/device_manual/motion/1.jpg",
        "https://images.example/static/userapp/device_manual/motion/2.jpg",
        "https://images.example/static/userapp/device_manual/motion/3.jpg",
        "https://images.example/static/userapp/device_manual/motion/4.jpg"

    )

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_motion_use_guide)

        var adapter = ViewPagerAdapter(this, mImageUrls)
        findViewById<ViewPager>(R.id.viewPagerGuide).adapter = adapter

        // A limit of size - 1 (3 for four images) keeps every other page alive on either side, so
        // no guide page is destroyed while swiping.
        findViewById<ViewPager>(R.id.viewPagerGuide).offscreenPageLimit = mImageUrls.size - 1

        // The true argument makes the tabs rebuild whenever the adapter's content changes, which
        // keeps one tab per image.
        findViewById<TabLayout>(R.id.tabLayoutTip).setupWithViewPager(findViewById<ViewPager>(R.id.viewPagerGuide), true)

        findViewById<ImageButton>(R.id.buttonPrev).setOnClickListener(object:View.OnClickListener {
            override fun onClick(v:View) {
                finish()
            }
        })
    }
}
