/*
 * Starts WelcomeActivity and checks its intro pages. With the two permissions denied, it starts
 * Dexter's activity to ask for them. Next moves through the pages to a start button that opens
 * LoginActivity. Paging changes the title, and on the last page the service-info link opens a
 * screen that can be closed. Back asks for confirmation before quitting.
 */
package com.valdafen.bipf.ui.startup

import android.Manifest
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.karumi.dexter.DexterActivity
import com.valdafen.bipf.Host
import com.valdafen.bipf.R
import com.valdafen.bipf.ui.signup.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {

    @Before
    fun start() = Host.start()

    @Test
    fun firstRunAsksForPermissionsThenNextTwiceAndStartOpensLogin() {
        shadowOf(Host.app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val ask = shadowOf(welcome).nextStartedActivity
        assertEquals(DexterActivity::class.java.name, ask.component!!.className)
        // Dexter's activity is set up and destroyed without an answer before the intro is used.
        Robolectric.buildActivity(DexterActivity::class.java, ask).setup().destroy()

        // Two presses go from the first page to the last one, where the start layout becomes
        // visible.
        welcome.findViewById<Button>(R.id.buttonNext).performClick()
        welcome.findViewById<Button>(R.id.buttonNext).performClick()
        assertEquals("꼭 맞는 서비스 선택하기", welcome.findViewById<TextView>(R.id.textViewTitle).text)
        assertEquals(View.VISIBLE, welcome.findViewById<View>(R.id.linearLayoutWelcomeStart).visibility)
        welcome.findViewById<Button>(R.id.buttonStart).performClick()
        assertEquals(LoginActivity::class.java.name, Host.nextName(welcome))
    }

    @Test
    fun swipeShowsThePageTextsAndServiceInfoOpensOnTheLastPage() {
        // With firstRun saved as true, creating the screen starts no other activity.
        Host.prefs().edit().putBoolean("firstRun", true).commit()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertNull(shadowOf(welcome).nextStartedActivity)
        // Setting currentItem stands in for a swipe, and the title follows the page.
        welcome.findViewById<PresentationViewPager>(R.id.viewPagerImage).currentItem = 1
        assertEquals("언제 어디서나 편리하게", welcome.findViewById<TextView>(R.id.textViewTitle).text)
        welcome.findViewById<PresentationViewPager>(R.id.viewPagerImage).currentItem = 2
        welcome.findViewById<TextView>(R.id.textViewServiceInfo).performClick()
        val info = Host.next<WelcomeServiceInfoActivity>(welcome)
        info.findViewById<View>(R.id.imageButtonClose).performClick()
        assertTrue(info.isFinishing)
    }

    @Test
    fun backAsksBeforeQuitting() {
        Host.prefs().edit().putBoolean("firstRun", true).commit()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        welcome.onBackPressed()
        assertEquals("앱을 종료하시겠습니까?", Host.dialogMessage())
        // The negative button leaves the screen open; only the positive one finishes it.
        Host.clickDialog(positive = false)
        assertTrue(!welcome.isFinishing)
        welcome.onBackPressed()
        Host.clickDialog()
        assertTrue(welcome.isFinishing)
    }
}
