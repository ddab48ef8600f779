/*
 * Exercises the main screen end to end against the replacement server. It covers the drawer header
 * on first and later runs, both answers to the alarm consent, a session the server rejects, the
 * three stages of the back button, and logout. Each test starts with Host.start and uses its own
 * fresh ho and phone, so server state left by one test cannot affect another.
 */
package com.valdafen.bipf

import android.view.Gravity
import android.webkit.WebSettings
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.valdafen.bipf.data.AlarmInfo
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.ui.signup.LoginActivity
import com.valdafen.bipf.ui.webui.WebviewViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun start() = Host.start()

    /**
     * Header view 0 of the navigation drawer holds the member texts.
     */
    private fun header(main: MainActivity) = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)

    private fun text(main: MainActivity, id: Int) = header(main).findViewById<TextView>(id).text.toString()

    @Test
    fun firstRunShowsTheMemberAsksForAlarmsSendsTheTokenAndLoadsTheWebUi() {
        // The ho is taken from apt 1 so that its service-type label can be checked.
        val main = Host.openMain(Host.freshHo(apt = 1))
        assertEquals("프리미엄", text(main, R.id.textViewServiceType))
        assertEquals("+가족사용자 추가", text(main, R.id.textViewMemberType))
        assertEquals(Host.server.member(UserInfo.phone)!!.let { Host.server.address(it.hoId) }, text(main, R.id.textViewAddress))
        assertEquals(UserInfo.phone, text(main, R.id.textViewPhone))

        // On a first run the open dialog is the alarm consent. Accepting it makes the app send
        // every alarm flag and its push token.
        Host.clickDialog()
        val member = Host.server.member(UserInfo.phone)!!
        // Waits until every flag is true and the server has stored a push token.
        Host.waitFor { member.userapp.values.all { it } && member.fcmToken.isNotEmpty() }
        assertEquals(WebviewViewModel().serverURL, shadowOf(Host.webView(main)).lastLoadedUrl)
        // The web view must refuse mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, Host.webView(main).settings.mixedContentMode)
    }

    @Test
    fun declinedAlarmsKeepOnlySoundAndSpeech() {
        Host.openMain()
        Host.clickDialog(positive = false)
        val flags = Host.server.member(UserInfo.phone)!!.userapp
        // Waits on a flag that is set even after declining, then checks that exactly these two
        // flags are on.
        Host.waitFor { flags.getValue("enabled_sound") }
        assertEquals(setOf("enabled_sound", "enabled_tts"), flags.filterValues { it }.keys)
    }

    @Test
    fun laterRunsLoadTheAlarmSettingsAndShowAFamilyMemberOfABasicHome() {
        val ho = Host.freshHo(apt = 2)
        Host.signIn(ho)
        // The second sign-in on the same ho becomes the current member, and it is the one whose
        // header the test checks.
        Host.signIn(ho)
        Host.server.member(UserInfo.phone)!!.userapp["enabled_notice"] = true
        // The server flag and the local flag disagree, so seeing AlarmInfo turn true shows the
        // settings were loaded from the server.
        AlarmInfo.enabled_notice = false
        // Marking the first-run flag as done makes this a later run, so no consent dialog is
        // expected.
        Host.prefs().edit().putBoolean("firstRunPushAlarm", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.waitFor { text(main, R.id.textViewAddress).isNotEmpty() }
        assertEquals("보급형", text(main, R.id.textViewServiceType))
        assertEquals("가족사용자", text(main, R.id.textViewMemberType))
        Host.waitFor { AlarmInfo.enabled_notice }
    }

    @Test
    fun anUnknownSessionLogsOut() {
        // The server does not know this session, so the app is expected to clear it and open
        // login.
        Host.prefs().edit().putString("phone", "01000000000").putString("token", "gone").commit()
        UserInfo.token = "gone"
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(LoginActivity::class.java.name, Host.nextName(controller.get()))
        assertEquals("", Host.prefs().getString("token", null))
        assertEquals("", UserInfo.token)
        // Destroying the activity must clear the static instance that PushMessagingService reads.
        controller.destroy()
        assertNull(MainActivity.getInstance())
    }

    @Test
    fun backClosesTheDrawerThenGoesBackInThePageThenAsksToQuit() {
        val main = Host.openMain()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The drawer opens without animation, while its closing animates; frames lets that
        // animation finish.
        drawer.openDrawer(Gravity.LEFT, false)
        main.onBackPressed()
        Host.frames(main)
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT))

        shadowOf(Host.webView(main)).pushEntryToHistory(WebviewViewModel().serverURL)
        // Two history entries give the web view a page to go back to.
        shadowOf(Host.webView(main)).pushEntryToHistory("${WebviewViewModel().serverURL}#/gascircuitbreaker")
        main.onBackPressed()
        assertEquals(1, shadowOf(Host.webView(main)).goBackInvocations)

        // With the page history used up, back asks to quit, and confirming finishes the activity.
        main.onBackPressed()
        assertEquals("앱을 종료하시겠습니까?", Host.dialogMessage())
        Host.clickDialog()
        assertTrue(main.isFinishing)
    }

    @Test
    fun logoutClearsTheSessionAndOpensLogin() {
        val main = Host.openMain()
        main.findViewById<TextView>(R.id.textViewMenuLogout).performClick()
        assertEquals("로그아웃하시겠습니까?", Host.dialogMessage())
        Host.clickDialog()
        assertEquals(LoginActivity::class.java.name, Host.nextName(main))
        // Logout stores an empty string rather than removing the key.
        assertEquals("", Host.prefs().getString("phone", null))
    }
}
