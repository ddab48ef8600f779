/*
 * Checks both ways a push reaches the app: delivered to the service while the main screen is open,
 * and as extras on the intent of a tapped notification. The service and type_message codes are
 * given as strings, exactly as the data map carries them. Each test begins with Host.start and a
 * freshly signed-in member.
 */
package com.valdafen.bipf.base

import android.content.Intent
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.valdafen.bipf.Host
import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.ui.webui.WebviewViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessagingServiceTest {
    /**
     * The base URL the web view loads; page routes follow it after #.
     */
    private val serverURL = WebviewViewModel().serverURL

    @Before
    fun start() = Host.start()

    /**
     * Robolectric builds and creates the service, and onMessageReceived is then called directly
     * with both data keys and a notification, so no messaging backend is involved.
     */
    private fun push(service: String, type: String) =
        Robolectric.buildService(PushMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage(mapOf("service" to service, "type_message" to type), RemoteMessage.Notification("가스차단기", "등록되었습니다."))
        )

    @Test
    fun messageWhileOpenShowsItAndReloadsAWaitingGasRegistration() {
        val main = Host.openMain()
        // With the waiting flag set, this pair of codes makes the app reload the page fully and
        // clear the flag.
        Host.prefs().edit().putBoolean("gasregwaiting", true).commit()
        Host.webView(main).loadUrl("$serverURL#/gascircuitbreaker")
        push("3", "2")
        Host.waitFor { Host.dialogMessage() == "등록되었습니다." }
        assertEquals("가스차단기", Host.dialog().findViewById<TextView>(R.id.textViewTitle).text)
        // The reload target is the bare base URL, without the route that was loaded before.
        Host.waitFor { shadowOf(Host.webView(main)).lastLoadedUrl == serverURL }
        assertFalse(Host.prefs().getBoolean("gasregwaiting", true))
    }

    @Test
    fun gasStatusMessageRefreshesTheGasPageOnly() {
        val main = Host.openMain()
        Host.webView(main).loadUrl("$serverURL#/gascircuitbreaker")
        push("3", "4")
        // This pair does not reload; the app sends a refresh call into the page, and its URL
        // carries JSON with key to and value gas.
        Host.waitFor { shadowOf(Host.webView(main)).lastLoadedUrl.contains(""""namespace":"refresh"""") }
        assertEquals(true, shadowOf(Host.webView(main)).lastLoadedUrl.contains(""""key":"to","value":"gas""""))
    }

    @Test
    fun tappedParkingNotificationOpensTheParkingAlarmPage() {
        Host.signIn()
        // A tapped notification reaches MainActivity only as intent extras; the service takes no
        // part.
        val tapped = Intent().putExtra("service", "9").putExtra("type_message", "1")
        val main = Robolectric.buildActivity(MainActivity::class.java, tapped).setup().get()
        // Service 9 with type 1 must lead to the parking alarm route ending in /1.
        Host.waitFor { shadowOf(Host.webView(main)).lastLoadedUrl == "$serverURL#/parkingfire/alarm/1" }
    }
}
