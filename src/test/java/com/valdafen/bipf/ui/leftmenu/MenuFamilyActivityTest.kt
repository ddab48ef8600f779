/*
 * Covers the family menu from both sides. A representative sees the one joined member and invites
 * a new phone number by SMS. That adds a second row and a server invitation. Deleting the joined
 * member then removes that member from the server altogether. A family member instead sees the
 * representative's phone in the header, with the add and delete controls hidden.
 */
package com.valdafen.bipf.ui.leftmenu

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valdafen.bipf.Host
import com.valdafen.bipf.R
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.stubs.IoTServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MenuFamilyActivityTest {

    @Before
    fun start() = Host.start()

    @Test
    fun representativeListsInvitesAndDeletesFamily() {
        val ho = Host.freshHo()
        val main = Host.openMain(ho)
        val family = Host.phone()
        Host.server.join(ho, family)
        val guest = Host.phone()

        val screen = Host.menu<MenuFamilyActivity>(main, R.id.textViewMenuFamily)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViewFamily)
        // The list fills asynchronously, so wait for the one joined member.
        Host.waitFor { list.adapter!!.itemCount == 1 }

        screen.findViewById<EditText>(R.id.editTextPhone).setText(guest)
        screen.findViewById<Button>(R.id.buttonSendInviteSMS).performClick()
        // Wait for both the toast and the new row; the invited number is listed before it joins.
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "초대문자를 발송했습니다." && list.adapter!!.itemCount == 2 }
        assertTrue(guest in Host.server.household(ho)!!.invitations)

        screen.findViewById<View>(R.id.imageButtonDelete).performClick()
        Host.check(list, family)
        screen.findViewById<TextView>(R.id.textViewDeleteConfirm).performClick()
        Host.clickDialog()
        Host.waitFor { list.adapter!!.itemCount == 1 }
        // Unlike removing a device user, deleting family removes the whole member record.
        assertEquals(null, Host.server.member(family))
    }

    @Test
    fun familyMemberSeesTheRepresentativeAndCannotChangeTheList() {
        val ho = Host.freshHo()
        // signIn gives the representative's phone, and the user opened next is a family member, as
        // the following assertion checks.
        val representative = Host.signIn(ho)
        val main = Host.openMain(ho)
        assertEquals(IoTServer.FAMILY, UserInfo.type_member)
        val screen = Host.menu<MenuFamilyActivity>(main, R.id.textViewMenuFamily)
        val header = screen.findViewById<TextView>(R.id.textViewMainUserPhone)
        Host.waitFor { header.text == representative }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.linearLayoutAddSubUser).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.imageButtonDelete).visibility)
    }
}
