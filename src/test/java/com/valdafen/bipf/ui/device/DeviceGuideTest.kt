/*
 * Checks the device guide menu and the wizard's guide button. The gas lock and motion rows open
 * guides whose pagers hold 8 and 4 pages. The air and noise rows only show a toast saying the
 * guide is being prepared. The second test opens the guide from the air wizard and checks that its
 * OK button finishes it.
 */
package com.valdafen.bipf.ui.device

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.valdafen.bipf.Host
import com.valdafen.bipf.R
import com.valdafen.bipf.ui.leftmenu.MenuDeviceGuideActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceGuideTest {

    @Before
    fun start() = Host.start()

    @Test
    fun guidesShowTheirPagesAndAirAndNoiseAreBeingPrepared() {
        val guides = Robolectric.buildActivity(MenuDeviceGuideActivity::class.java).setup().get()
        for ((row, pages) in listOf(R.id.linearLayoutGasLock to 8, R.id.linearLayoutMotion to 4)) {
            guides.findViewById<View>(row).performClick()
            val guide = Host.next<android.app.Activity>(guides)
            // The count comes from the pager's adapter, so adding or removing a page breaks this
            // check.
            assertEquals(pages, guide.findViewById<ViewPager>(R.id.viewPagerGuide).adapter!!.count)
        }
        for (row in listOf(R.id.linearLayoutAir, R.id.linearLayoutNoise)) {
            // Reset before each click so the toast read is this row's, not the previous row's.
            ShadowToast.reset()
            guides.findViewById<View>(row).performClick()
            assertEquals("가이드 준비 중입니다.", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun wizardGuideButtonOpensTheRegistrationGuide() {
        val wizard = Robolectric.buildActivity(AirRegisterActivity::class.java).setup().get()
        wizard.findViewById<View>(R.id.imageButtonGuide).performClick()
        // The air wizard's guide button starts GasLockGuideActivity.
        val guide = Host.next<GasLockGuideActivity>(wizard)
        guide.findViewById<View>(R.id.buttonOk).performClick()
        assertTrue(guide.isFinishing)
    }
}
