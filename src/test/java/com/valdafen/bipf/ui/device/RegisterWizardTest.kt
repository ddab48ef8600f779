/*
 * Walks the four device registration wizards as a user would, against the fake server and a
 * simulated Wi-Fi radio, while Replacements records what each device received. Each wizard is
 * opened through the main page's "show" event, then toPage3, toPage4 and register must run in that
 * order. Along the way the phone joins the device's Wi-Fi, the user picks and fills in the home
 * network, the network is sent to the device and its answer awaited, and finally the phone rejoins
 * home Wi-Fi and the device is posted. Further tests cover Wi-Fi being off, leaving mid-send, the
 * wrong network on page 2, a duplicate sensor and the gas lock's security codes.
 */
package com.valdafen.bipf.ui.device

import android.app.Activity
import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import com.valdafen.bipf.Host
import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.data.WifiInfo
import com.valdafen.bipf.stubs.Network
import com.valdafen.bipf.stubs.Replacements
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterWizardTest {
    private lateinit var main: MainActivity
    /**
     * A getter, so each use re-reads the server's household after registration has changed it.
     */
    private val home get() = Host.server.household(Host.server.member(UserInfo.phone)!!.hoId)!!

    @Before
    fun start() {
        Host.start()
        main = Host.openMain()
    }

    /**
     * Starts the wizard through the page event and returns the activity it started, typed by the
     * caller.
     */
    private fun <T : Activity> open(show: String): T {
        Host.web(main, "show", data = show)
        return Host.next(main)
    }

    private fun next(wizard: Activity) = wizard.findViewById<Button>(R.id.buttonNext)

    /**
     * Pages 1-3 as the user goes through them: joins the device's Wi-Fi on page 2, then chooses
     * the home network in the scan dialog on page 3 and types its password (and location).
     */
    private fun toPage3(wizard: Activity, deviceSsid: String): List<Any> {
        next(wizard).performClick()
        // The phone has to be on the device's own network before page 2 lets the user go on.
        Host.joinWifi(deviceSsid)
        next(wizard).performClick()
        // On page 3, Next stays off until a network and password are given.
        assertFalse(next(wizard).isEnabled)
        wizard.findViewById<Button>(R.id.buttonWifiScan).performClick()
        // The scan reports both the device's network and the home one; the returned names let
        // tests assert the list left out the device's own network.
        Host.scanFinds(deviceSsid to "[ESS]", "우리집" to "[WPA2-PSK-CCMP][ESS]")
        val list = Host.dialog().findViewById<ListView>(R.id.listView)
        val names = (0 until list.count).map { list.getItemAtPosition(it) }
        list.performItemClick(null, names.indexOf("우리집"), 0)
        wizard.findViewById<EditText>(R.id.editTextWifiPassword).setText("비밀번호12")
        // Only some wizards have a location field, hence the nullable lookup.
        wizard.findViewById<EditText?>(R.id.editTextLocation)?.setText("거실")
        assertTrue(next(wizard).isEnabled)
        return names
    }

    /** Page 4 sends the home Wi-Fi to the device, and Next comes back on when it answers. */
    private fun toPage4(wizard: Activity, deviceSsid: String): List<Any> {
        val names = toPage3(wizard, deviceSsid)
        next(wizard).performClick()
        // The device answers asynchronously, so this wait gets a longer limit than the default.
        Host.waitFor(20) { next(wizard).isEnabled }
        return names
    }

    /**
     * Step 5: while the phone is still on the sensor's Wi-Fi the wizard asks to leave it
     * ([stillOnDevice], none for the gas lock); back on the home Wi-Fi it posts the device.
     */
    private fun register(wizard: Activity, stillOnDevice: String?) {
        if (stillOnDevice != null) {
            next(wizard).performClick()
            // The dialog text begins with the device-specific message the caller passes in.
            assertTrue(Host.dialogMessage().startsWith(stillOnDevice))
        }
        Host.joinWifi("우리집")
        next(wizard).performClick()
        Host.waitFor { wizard.isFinishing }
    }

    @Test
    fun gasLockGetsTheHomeWifiOverTcpAndIsRegistered() {
        val wizard = open<GasLockRegisterActivity>("gaslock_add")
        assertEquals(listOf("우리집"), toPage4(wizard, "SAFETEC_11"))
        // The home network was scanned as "[ESS]", so the gas lock gets security 3, the same
        // mapping the last test checks.
        assertEquals(Network("우리집", "비밀번호12", 3), Replacements.gasLock.network)
        register(wizard, null)
        assertEquals("SAFETEC_11", home.gasbreakerSerial)
        // Registering the gas lock leaves the "gasregwaiting" flag set; the "gasfinal" status
        // event in WebBridgeTest clears it.
        assertTrue(Host.prefs().getBoolean("gasregwaiting", false))
    }

    @Test
    fun motionSensorGetsTheHomeWifiAndIsRegisteredWithItsLocation() {
        val wizard = open<MotionRegisterActivity>("motion_add")
        assertEquals(listOf("우리집"), toPage4(wizard, "STR_12"))
        assertEquals("우리집", Replacements.motion.network!!.ssid)
        register(wizard, "동작 감지 센서와 연결되어 있습니다.")
        // The motion sensor is stored under its SSID together with the location typed on page 3.
        assertEquals(mapOf("STR_12" to "거실"), home.motionSensors)
    }

    @Test
    fun airSensorGetsTheHomeWifiAndIsRegistered() {
        val wizard = open<AirRegisterActivity>("air_add")
        toPage4(wizard, "INDOOR_13")
        assertEquals("비밀번호12", Replacements.air.network!!.password)
        register(wizard, "공기 센서와 연결되어 있습니다.")
        assertEquals("INDOOR_13", home.sensors["air_quality"])
    }

    @Test
    fun floorNoiseSensorGetsTheHomeWifiAndIsRegisteredUnderItsOwnId() {
        val wizard = open<NoiseRegisterActivity>("floor_add")
        toPage4(wizard, "PVO_AN_14")
        assertEquals("우리집", Replacements.noise.network!!.ssid)
        register(wizard, "층간소음 센서와 연결되어 있습니다.")
        // The noise sensor is stored under the id the device reported, not its SSID.
        assertEquals(Replacements.noise.deviceId, home.sensors["floor_noise"])
    }

    @Test
    fun wifiOffOpensItsPanelBeforeTheWizard() {
        @Suppress("DEPRECATION")
        (Host.app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setWifiEnabled(false)
        Host.web(main, "show", data = "gaslock_add")
        // the host hands back the latest start first: the wizard, then the Wi-Fi panel before it
        assertEquals(GasLockRegisterActivity::class.java.name, Host.nextName(main))
        assertEquals(Settings.Panel.ACTION_WIFI, Host.started(main).action)
    }

    @Test
    fun leavingAWizardWhileItsDeviceIsBusyIsQuiet() {
        for ((show, ssid) in listOf("gaslock_add" to "SAFETEC_31", "air_add" to "INDOOR_32", "motion_add" to "STR_33", "floor_add" to "PVO_AN_34")) {
            // the radio has forgotten the last wizard's networks, so only the test's scan reports
            Host.scanFinds()
            Host.web(main, "show", data = show)
            val intent = Host.started(main)
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val wizard = Robolectric.buildActivity(type, intent).setup()
            toPage3(wizard.get(), ssid)
            next(wizard.get()).performClick()
            // the device gets the request (the gas lock its connection) while the user leaves
            Thread.sleep(1000)
            // Tearing the wizard down while its request is still out checks that the late answer
            // causes no failure.
            wizard.pause().stop().destroy()
            // its answer and the page's timers come after the page is gone
            Host.pass(5000)
        }
    }

    @Test
    fun page2NeedsTheDevicesOwnWifi() {
        val wizards = listOf(
            "gaslock_add" to "가스차단기와 연결되어 있지 않습니다.",
            "motion_add" to "동작 감지 센서와 연결되어 있지 않습니다.",
            "air_add" to "공기 센서와 연결되어 있지 않습니다.",
            "floor_add" to "층간소음 센서와 연결되어 있지 않습니다."
        )
        // Joined to the home network rather than the device's, so the page 2 check must refuse
        // every wizard.
        Host.joinWifi("우리집")
        for ((show, message) in wizards) {
            val wizard = open<Activity>(show)
            next(wizard).performClick()
            next(wizard).performClick()
            assertTrue(Host.dialogMessage(), Host.dialogMessage().startsWith(message))
            // The pager stays on index 1, the second page.
            assertEquals(1, wizard.findViewById<ViewPager>(R.id.viewPager).currentItem)
        }
    }

    @Test
    fun sensorOfAnotherHomeGetsTheDuplicateMessage() {
        Host.signIn()
        // The sensor id is put on the server before the wizard runs, so registering it again must
        // be refused.
        Host.server.registerSensor(Host.server.member(UserInfo.phone)!!, "air_quality", "INDOOR_DUP")
        main = Host.openMain()
        val wizard = open<AirRegisterActivity>("air_add")
        toPage4(wizard, "INDOOR_DUP")
        Host.joinWifi("우리집")
        next(wizard).performClick()
        Host.waitFor { Host.dialogMessage().startsWith("중복된 사용자가 있습니다.") }
        assertTrue(Host.dialogMessage().contains("센서 ID : INDOOR_DUP"))
        // After the refusal the wizard stays open.
        assertFalse(wizard.isFinishing)
    }

    @Test
    fun gasLockPacketCarriesTheSecurityOfTheNetwork() {
        val wizard = open<GasLockRegisterActivity>("gaslock_add")
        // Takes page 4's fragment straight from the adapter so send can be called without going
        // through pages 1-3.
        val page4 = (wizard.findViewById<ViewPager>(R.id.viewPager).adapter as GasLockRegisterPageAdapter)
            .getItem(3) as GasLockRegisterPage4Fragment
        wizard.findViewById<ViewPager>(R.id.viewPager).currentItem = 3
        // Wait until the fragment's view exists before calling send on it.
        Host.waitFor { page4.view != null }
        // Capabilities and the security code the packet must carry: WPA gives 2, WEP 1, and a
        // plain "[ESS]" network 3.
        for ((capabilities, security) in listOf("[WPA-PSK-TKIP]" to 2, "[WEP]" to 1, "[ESS]" to 3)) {
            WifiInfo.ssid = "집 $security"
            // The password length follows the code, so every round sends a different network.
            WifiInfo.password = "p".repeat(security)
            WifiInfo.capabilities = capabilities
            page4.send()
            // Waiting on this round's SSID keeps the previous round's packet from passing the
            // check.
            Host.waitFor(20) { Replacements.gasLock.network?.ssid == "집 $security" }
            assertEquals(Network("집 $security", "p".repeat(security), security), Replacements.gasLock.network)
        }
    }
}
