/*
 * Drives gas lock actions that the web page asks for through the app's bridge under the show
 * namespace. Deleting asks for confirmation; afterwards the server's household has no breaker
 * serial, a toast appears and the cached UserInfo breaker is cleared. Renaming opens the name
 * editor already filled with the current name.
 */
package com.valdafen.bipf.base

import android.widget.EditText
import com.valdafen.bipf.Host
import com.valdafen.bipf.R
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.ui.device.DeviceNickEditInputActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GasLockWebActionsTest {

    @Before
    fun start() = Host.start()

    @Test
    fun pageDeletesTheGasLockAfterConfirmation() {
        val main = Host.openMain()
        val member = Host.server.member(UserInfo.phone)!!
        // The breaker is registered directly on the server for the member's household before the
        // page asks for any action on it.
        Host.server.registerGasbreaker(member, "가스차단기", "SAFETEC_DEL")
        Host.web(main, "show", data = "gaslock_del")
        assertEquals("기기를 삭제하시겠습니까?", Host.dialogMessage())
        Host.clickDialog()
        // The server-side change is awaited first and the toast second, and the cached model is
        // checked only after both have happened.
        Host.waitFor { Host.server.household(member.hoId)!!.gasbreakerSerial == null }
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "가스차단기가 삭제되었습니다." }
        assertNull(UserInfo.modelGasbreaker)
    }

    @Test
    fun pageRenameOpensTheNameEditorWithTheCurrentName() {
        val main = Host.openMain()
        Host.server.registerGasbreaker(Host.server.member(UserInfo.phone)!!, "주방 가스차단기", "SAFETEC_NICK")
        Host.web(main, "show", data = "gaslock_nick")
        // The editor is the activity that main starts, built through Host.next so its layout is
        // ready to read.
        val input = Host.next<DeviceNickEditInputActivity>(main)
        assertEquals("주방 가스차단기", input.findViewById<EditText>(R.id.editTextName).text.toString())
    }
}
