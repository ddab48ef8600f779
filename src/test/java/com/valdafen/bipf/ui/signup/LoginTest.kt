/*
 * Runs the login screens on Robolectric against the IoT server that Host holds. The first test
 * joins a phone to a ho on the server, enters that phone and the code the server stored for it,
 * and expects the main screen. It also expects the server's token to be kept both in UserInfo and
 * in the preferences. The second test expects the not-registered dialog for a phone that was never
 * joined.
 */
package com.valdafen.bipf.ui.signup

import android.widget.Button
import android.widget.EditText
import com.valdafen.bipf.Host
import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun start() = Host.start()

    @Test
    fun loginWithPhoneAndCodeSavesTheSessionAndOpensTheMainScreen() {
        val phone = Host.phone()
        val token = Host.server.join(Host.freshHo(), phone).token

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.buttonLogin).performClick()
        val phoneScreen = Host.next<LoginPhoneActivity>(login)
        phoneScreen.findViewById<EditText>(R.id.editTextPhone).setText(phone)
        phoneScreen.findViewById<Button>(R.id.buttonNext).performClick()
        val code = Host.next<LoginAuthCodeActivity>(phoneScreen)
        // getValue throws unless the phone screen's request made the server store a code for this
        // phone. No button is pressed after typing, so the code screen has to move on by itself.
        code.findViewById<EditText>(R.id.editTextAuthCode).setText(Host.server.validationCodes.getValue(phone))

        assertEquals(MainActivity::class.java.name, Host.nextName(code))
        assertEquals(token, UserInfo.token)
        assertEquals(phone, Host.prefs().getString("phone", ""))
        assertEquals(token, Host.prefs().getString("token", ""))
    }

    @Test
    fun unknownPhoneShowsTheNotRegisteredMessage() {
        val phoneScreen = Robolectric.buildActivity(LoginPhoneActivity::class.java).setup().get()
        phoneScreen.findViewById<EditText>(R.id.editTextPhone).setText(Host.phone())
        phoneScreen.findViewById<Button>(R.id.buttonNext).performClick()
        Host.waitFor { Host.dialog().isShowing && Host.dialogMessage().startsWith("등록되지 않은 휴대폰 번호입니다.") }
    }
}
