/*
 * Tests the device menu for a representative whose home has one family member, a gas lock and a
 * motion sensor, all set up on the fake server before the menu opens. Each test goes from the menu
 * to one sub-screen: removing a device user, renaming the gas lock, changing a device's network or
 * deleting devices. Each then checks the server's household record.
 */
package com.valdafen.bipf.ui.leftmenu

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valdafen.bipf.Host
import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.ui.device.AirRegisterActivity
import com.valdafen.bipf.ui.device.DeviceChangeNetworkActivity
import com.valdafen.bipf.ui.device.DeviceDeleteActivity
import com.valdafen.bipf.ui.device.DeviceNickEditActivity
import com.valdafen.bipf.ui.device.DeviceNickEditInputActivity
import com.valdafen.bipf.ui.device.DeviceUserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceMenuTest {
    /**
     * A fresh household number per test, so tests don't share server state.
     */
    private var ho = 0
    private lateinit var family: String
    private lateinit var main: MainActivity
    private lateinit var menu: MenuDeviceActivity

    /** A representative and a family member whose home has a gas lock and a motion sensor. */
    @Before
    fun start() {
        Host.start()
        ho = Host.freshHo()
        family = Host.phone()
        main = Host.openMain(ho)
        Host.server.join(ho, family)
        val me = Host.server.member(UserInfo.phone)!!
        Host.server.registerGasbreaker(me, "가스차단기", "SAFETEC_H$ho")
        Host.server.registerMotionSensor(me, "STR_H$ho", "현관")
        menu = Host.menu(main, R.id.textViewMenuDevice)
        // Wait for both device models to load before any test clicks a row.
        Host.waitFor { UserInfo.modelGasbreaker != null && UserInfo.modelMotionSensors != null }
    }

    /** Device users, the device's row, then delete mode: the checked family member is deleted. */
    private fun deleteUserOf(device: Int) {
        menu.findViewById<View>(R.id.linearLayoutDeviceUser).performClick()
        val users = Host.next<DeviceUserActivity>(menu)
        users.findViewById<View>(device).performClick()
        val screen = Host.next<android.app.Activity>(users)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViewFamily)
        // Only the family member is listed, so the count is 1 before the deletion.
        Host.waitFor { list.adapter!!.itemCount == 1 }
        screen.findViewById<View>(R.id.imageButtonDelete).performClick()
        // Ticks the row for the family member's phone in delete mode.
        Host.check(list, family)
        screen.findViewById<TextView>(R.id.textViewDeleteConfirm).performClick()
        Host.clickDialog()
        Host.waitFor { list.adapter!!.itemCount == 0 }
    }

    @Test
    fun gasLockUsersAreListedAndACheckedOneIsDeleted() {
        deleteUserOf(R.id.linearLayoutGasLock)
        // Deleting a device user adds them to the device's non-user list; they stay in the home.
        assertTrue(family in Host.server.household(ho)!!.gasbreakerNonUsers)
    }

    @Test
    fun motionSensorUsersAreListedAndACheckedOneIsDeleted() {
        deleteUserOf(R.id.linearLayoutMotion)
        assertTrue(family in Host.server.household(ho)!!.motionNonUsers)
    }

    @Test
    fun renameNeedsTheWordGasLockAndIsSaved() {
        menu.findViewById<View>(R.id.linearLayoutDeviceNickEdit).performClick()
        val nick = Host.next<DeviceNickEditActivity>(menu)
        nick.findViewById<View>(R.id.linearLayoutGasLock).performClick()
        val input = Host.next<DeviceNickEditInputActivity>(nick)
        val name = input.findViewById<EditText>(R.id.editTextName)
        val save = input.findViewById<Button>(R.id.buttonSave)
        name.setText("주방 밸브")
        // Save stays off while the name lacks the gas lock word, and comes on once it is included.
        assertFalse(save.isEnabled)
        name.setText("주방 가스차단기")
        save.performClick()
        Host.waitFor { input.isFinishing }
        assertEquals("주방 가스차단기", Host.server.household(ho)!!.gasbreakerName)
    }

    @Test
    fun changeNetworkOpensTheDevicesWizard() {
        menu.findViewById<View>(R.id.linearLayoutDeviceNetworkEdit).performClick()
        val change = Host.next<DeviceChangeNetworkActivity>(menu)
        change.findViewById<View>(R.id.linearLayoutAir).performClick()
        // Changing a device's network reopens that device's registration wizard.
        assertEquals(AirRegisterActivity::class.java.name, Host.nextName(change))
    }

    @Test
    fun deleteRemovesTheCheckedDevice() {
        // An air sensor is added so the delete screen has a second device to check.
        Host.server.registerSensor(Host.server.member(UserInfo.phone)!!, "air_quality", "INDOOR_H$ho")
        menu.findViewById<View>(R.id.linearLayoutDeviceDelete).performClick()
        val delete = Host.next<DeviceDeleteActivity>(menu)
        delete.findViewById<View>(R.id.imageViewCheckGasLock).performClick()
        delete.findViewById<View>(R.id.imageViewCheckAir).performClick()
        delete.findViewById<View>(R.id.textViewDeleteConfirm).performClick()
        // Both checks were clicked, yet only the air sensor is named and removed, and the gas
        // lock's serial is still on the server afterwards.
        assertEquals("공기 센서를를 삭제하시겠습니까?", Host.dialogMessage())
        Host.clickDialog()
        Host.waitFor { delete.isFinishing }
        assertNull(Host.server.household(ho)!!.sensors["air_quality"])
        assertEquals("SAFETEC_H$ho", Host.server.household(ho)!!.gasbreakerSerial)
    }
}
