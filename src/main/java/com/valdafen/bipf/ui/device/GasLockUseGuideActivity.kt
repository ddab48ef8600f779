package com.valdafen.bipf.ui.device

import android.os.Bundle
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.valdafen.bipf.R

/**
 * Shows the device's usage guide as eight swipeable images, with tabs as page indicators and a
 * back button that closes the activity.
 */
class GasLockUseGuideActivity : AppCompatActivity() {

    /**
     * Pages appear in this array's order, and its size also sets how many pages are kept
     * off-screen.
     */
    private val mImageUrls = arrayOf(
        "https://images.example/static/userapp/device_manual/gasbreaker/1.jpg",
        "https://images.example/static/userapp/device_manual/gasbreaker/2.jpg",
        "https://images.example/static/userapp/device_manual/gasbreaker/3.jpg",
        "https://images.example/static/userapp/device_manual/gasbreaker/4.jpg",
        "https://images.example/static/userapp/device_manual/gasbreaker/5.jpg",
        "https://images.example/static/userapp/device_manual/gasbreaker/6.jpg",
        "https://images.example/static/userapp/device_manual/gasbreaker/7.jpg",
        "https://images.example/static/userapp/device_manual/gasbreaker/8.jpg"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gas_lock_use_guide)

        val adapter = ViewPagerAdapter(this, mImageUrls)
        findViewById<ViewPager>(R.id.viewPagerGuide).adapter = adapter
        // A limit of size minus 1 (7 for eight images) keeps every page's view alive, so none is
        // destroyed when it leaves the screen.
        findViewById<ViewPager>(R.id.viewPagerGuide).offscreenPageLimit =  mImageUrls.size -1
        // Set up tabs
        findViewById<TabLayout>(R.id.tabLayoutTip).setupWithViewPager(findViewById<ViewPager>(R.id.viewPagerGuide), true)

        findViewById<ImageButton>(R.id.buttonPrev).setOnClickListener {
            this.finish()
        }
    }
}
