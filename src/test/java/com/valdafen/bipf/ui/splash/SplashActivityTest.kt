/*
 * Starts SplashActivity with a launcher intent and checks where it goes. A fresh install leads to
 * WelcomeActivity. A saved phone and token lead to MainActivity, with the push extras copied. With
 * no network, an error dialog appears, and pressing OK finishes the screen.
 */
package com.valdafen.bipf.ui.splash

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.valdafen.bipf.Host
import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.ui.startup.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun start() = Host.start()
    /**
     * JUnit builds a new test object for each test, so extras that one test adds to this intent
     * never reach the others.
     */
    private val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    @Test
    fun newInstallOpensTheIntroAfterTheWait() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertEquals(WelcomeActivity::class.java.name, Host.nextName(splash))
    }

    @Test
    fun savedSessionOpensTheMainScreenWithThePushExtras() {
        // commit writes at once, so the session is saved before the activity reads it.
        Host.prefs().edit().putString("phone", "01012345678").putString("token", "abc").commit()
        launch.putExtra("service", "9").putExtra("type_message", "1")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        val next = Host.started(splash)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("9", next.getStringExtra("service"))
        assertEquals("1", next.getStringExtra("type_message"))
    }

    @Test
    fun noNetworkShowsTheErrorAndClosesOnOk() {
        val connectivity = Host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Both the default network and the active network info are cleared, so either way of
        // checking finds no connection.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertTrue(Host.dialogMessage().startsWith("네트워크에 연결되어 있지 않습니다."))
        Host.clickDialog()
        assertTrue(splash.isFinishing)
    }
}
