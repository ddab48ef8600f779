/*
 * Drives the main screen's web page bridge through Host: each test sends a named event with
 * Host.web, then checks the outcome. Outcomes include the reply string sent back to the page, the
 * shared flags in AlarmInfo and UserInfo, the fake server's member record, or the screen, dialog,
 * toast, speech or intent the event caused. Host.start runs before each test and a fresh
 * MainActivity is opened that every event goes through. Replies are read back by event name with
 * Host.reply, after the event that caused them.
 */
package com.valdafen.bipf.base

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.valdafen.bipf.Host
import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.data.AlarmInfo
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.ui.device.AirRegisterActivity
import com.valdafen.bipf.ui.device.DeviceUserGasLockActivity
import com.valdafen.bipf.ui.device.DeviceUserMotionActivity
import com.valdafen.bipf.ui.device.GasLockRegisterActivity
import com.valdafen.bipf.ui.device.GasLockUseGuideActivity
import com.valdafen.bipf.ui.device.MotionRegisterActivity
import com.valdafen.bipf.ui.device.MotionUseGuideActivity
import com.valdafen.bipf.ui.device.NoiseRegisterActivity
import com.valdafen.bipf.ui.leftmenu.MenuAlarmActivity
import com.valdafen.bipf.ui.signup.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {
    /**
     * The activity hosting the page; it is replaced before each test, so no test sees another's
     * screen state.
     */
    private lateinit var main: MainActivity

    @Before
    fun start() {
        // Host must be started before openMain can build the activity in it.
        Host.start()
        main = Host.openMain()
    }

    @Test
    fun pageAsksForPushSettingsAndDeviceInfoAndGetsReplies() {
        // Known flag values make the reply checkable: true becomes "on" and false "off", and the
        // entries come in the order gas, apt, tts.
        AlarmInfo.enabled_gasbreaker = true
        AlarmInfo.enabled_notice = false
        AlarmInfo.enabled_tts = true
        Host.web(main, "getpush")
        val push = Host.reply(main, "getpush")
        // Replies reach the page as a javascript: URL calling onNativeEvent with a single-quoted
        // argument.
        assertTrue(push.startsWith("javascript:onNativeEvent('"))
        assertTrue(push.contains("""{"key":"gas","value":"on"},{"key":"apt","value":"off"},{"key":"tts","value":"on"}"""))

        Host.web(main, "device")
        val device = Host.reply(main, "device")
        // The device reply carries the signed-in phone as ctn and the token, prefixed with "Token
        // ", as session.
        assertTrue(device.contains(""""ctn":"${UserInfo.phone}""""))
        assertTrue(device.contains(""""session":"Token ${UserInfo.token}""""))
    }

    @Test
    fun setpushTurnsOnlyOnIntoOnAndPostsTheSettings() {
        // The server's live settings map for this member, so waitFor sees the post arrive.
        val flags = Host.server.member(UserInfo.phone)!!.userapp
        Host.web(main, "setpush", data = "on", key = "gas")
        Host.waitFor { flags.getValue("enabled_gasbreaker") }
        assertTrue(AlarmInfo.enabled_gasbreaker)
        // Only the exact lowercase "on" counts: "ON" is taken as off, and it turns the flag back
        // off both locally and on the server.
        Host.web(main, "setpush", data = "ON", key = "gas")
        Host.waitFor { !flags.getValue("enabled_gasbreaker") }
        assertFalse(AlarmInfo.enabled_gasbreaker)
    }

    @Test
    fun storageReadsBackWhatWasWrittenAndEmptyForAnUnknownKey() {
        // The apostrophe in the value comes back escaped with a backslash, so it can sit inside
        // the quoted JavaScript argument.
        Host.web(main, "writestorage", data = "it's open", key = "door")
        Host.web(main, "readstorage", data = "door")
        assertTrue(Host.reply(main, "readstorage").contains(""""key":"door","value":"it\'s open""""))
        Host.web(main, "readstorage", data = "never")
        // An unknown key still gets a reply, with an empty value.
        assertTrue(Host.reply(main, "readstorage").contains(""""key":"never","value":"""""))
    }

    @Test
    fun showGuideAndMenuOpenTheirScreens() {
        val routes = listOf(
            "show" to "gaslock_add" to GasLockRegisterActivity::class.java,
            "show" to "gaslock_net" to GasLockRegisterActivity::class.java,
            "show" to "gaslock_user" to DeviceUserGasLockActivity::class.java,
            "show" to "floor_add" to NoiseRegisterActivity::class.java,
            "show" to "air_add" to AirRegisterActivity::class.java,
            "show" to "motion_add" to MotionRegisterActivity::class.java,
            "show" to "motion_user" to DeviceUserMotionActivity::class.java,
            "show" to "alarm" to MenuAlarmActivity::class.java,
            "guide" to "gas" to GasLockUseGuideActivity::class.java,
            "guide" to "motion" to MotionUseGuideActivity::class.java
        )
        for ((event, screen) in routes) {
            Host.web(main, event.first, data = event.second)
            // event.toString() labels which event/data pair failed.
            assertEquals(event.toString(), screen.name, Host.nextName(main))
        }
        Host.web(main, "menu")
        // Let queued frames run so the drawer finishes opening before it is checked.
        Host.frames(main)
        assertTrue(main.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.LEFT))
    }

    @Test
    fun popupLabelsButtonsByPositionAndGasTimerRepliesItsMinutes() {
        // Buttons are placed by their position field, not list order, so "left", listed second,
        // lands on the negative button.
        val buttons = """[{"position":"right","text":"예"},{"position":"left","text":"아니오"}]"""
        Host.web(main, "popup", data = "밸브를 잠글까요?", buttons = buttons)
        assertEquals("밸브를 잠글까요?", Host.dialogMessage())
        assertEquals("아니오", Host.dialog().findViewById<Button>(R.id.buttonNegative).text)
        // Clicking answers with the right-hand button's entry and an empty value.
        Host.clickDialog()
        assertTrue(Host.reply(main, "popup").contains(""""position":"right","text":"예","value":"""""))

        // The message "gas" brings up the timer dialog instead of a plain one; its start button
        // replies with the right button and, for picker value 4, the value "50".
        Host.web(main, "popup", data = "gas", buttons = buttons)
        Host.dialog().findViewById<NumberPicker>(R.id.numberPickerTimer).value = 4
        Host.dialog().findViewById<Button>(R.id.buttonStart).performClick()
        assertTrue(Host.reply(main, "popup").contains(""""position":"right","text":"예","value":"50""""))
    }

    @Test
    fun speechIsSpokenWithoutTheHtml() {
        // Tags are removed and entities decoded, so the speech is the text as the user would read
        // it.
        Host.web(main, "starttts", data = "<b>가스</b> 밸브가 &lt;잠김&gt;")
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("가스 밸브가 <잠김>", speech.lastSpokenText)
        Host.web(main, "stoptts")
        assertTrue(speech.isStopped)
    }

    @Test
    fun progressToastStatusCallAndFinish() {
        // Stopping before any start must not fail.
        Host.web(main, "stopprogress")
        Host.web(main, "startprogress")
        val loading = Host.dialog()
        assertTrue(loading.isShowing && loading.findViewById<View>(R.id.imageview_frame_loading) != null)
        Host.web(main, "stopprogress")
        assertFalse(loading.isShowing)
        // Stopping progress also hides the logo.
        assertEquals(View.GONE, main.findViewById<View>(R.id.linearLayoutLogo).visibility)

        Host.web(main, "toast", data = "저장했습니다")
        assertEquals("저장했습니다", ShadowToast.getTextOfLatestToast())

        Host.prefs().edit().putBoolean("gasregwaiting", true).commit()
        Host.web(main, "status", data = "gasfinal")
        // The default true means this passes only if the "gasfinal" status stored false, not if
        // the key were merely absent.
        assertFalse(Host.prefs().getBoolean("gasregwaiting", true))

        Host.web(main, "callphone", data = "010-1234-5678")
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // Dashes are removed before the tel: URI is built, and ACTION_DIAL only opens the dialer.
        assertEquals("tel:01012345678", dial.dataString)

        Host.web(main, "finish")
        // Finishing returns to login and leaves the stored token as an empty string rather than
        // removing it.
        assertEquals(LoginActivity::class.java.name, Host.nextName(main))
        assertEquals("", Host.prefs().getString("token", null))
    }
}
