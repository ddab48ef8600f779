/*
 * Walks the signup screens with Robolectric against the IoT server that Host holds: it picks
 * apartment, dong and ho from spinners the server fills, then types the phone and the code the
 * server stored for it. Other tests start single screens with the extras they read ("ho", "phone",
 * "validationCode"). They check each refusal of a phone, the dong list after a failed request, the
 * ten-character rule for Next, the limit of three wrong codes and the retry after the timer.
 */
package com.valdafen.bipf.ui.signup

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.valdafen.bipf.Host
import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.stubs.IoTServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignupTest {

    @Before
    fun start() = Host.start()

    /**
     * The spinner's items come from a server request, so this first waits until the name is among
     * them, then selects it without animation.
     */
    private fun pick(spinner: Spinner, name: String) {
        Host.waitFor { (0 until spinner.count).any { spinner.getItemAtPosition(it) == name } }
        // as the spinner's own list does: the selection is reported once the spinner lays out
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == name }, false)
        // The condition already holds, so the call is kept only for what Host.waitFor does while
        // waiting: it lets work that the selection posted run before the next spinner is read.
        Host.waitFor { true }
    }

    private fun phoneScreen(ho: Int): SignupPhoneActivity =
        Robolectric.buildActivity(SignupPhoneActivity::class.java, Intent().putExtra("ho", ho)).setup().get()

    private fun type(activity: Activity, field: Int, text: String) =
        activity.findViewById<EditText>(field).setText(text)

    @Test
    fun signUpThroughTheScreensMakesTheFirstMemberTheRepresentative() {
        // join makes the first member of a household its representative, so the assertion at the
        // end needs a ho that has no members yet.
        val hoId = Host.freshHo()
        val ho = Host.server.hos.getValue(hoId)
        val dong = Host.server.dongs.first { it.id == ho.dong }
        val phone = Host.phone()

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.buttonSignup).performClick()
        // Signup shows a dialog first, and the address screen starts only after that dialog is
        // confirmed.
        Host.clickDialog()
        val address = Host.next<SignupAddressActivity>(login)
        pick(address.findViewById(R.id.spinnerAPTName), Host.server.apts.first { it.id == dong.apt }.name)
        pick(address.findViewById(R.id.spinnerAPTDong), dong.dong)
        pick(address.findViewById(R.id.spinnerAPTHo), ho.ho)
        address.findViewById<Button>(R.id.buttonOk).performClick()

        val phoneScreen = Host.next<SignupPhoneActivity>(address)
        type(phoneScreen, R.id.editTextPhone, phone)
        phoneScreen.findViewById<Button>(R.id.buttonNext).performClick()
        val code = Host.next<SignupAuthCodeActivity>(phoneScreen)
        assertEquals(phone, code.findViewById<TextView>(R.id.textViewPhone).text.toString())
        type(code, R.id.editTextAuthCode, Host.server.validationCodes.getValue(phone))
        val complete = Host.next<SignupCompleteActivity>(code)
        complete.findViewById<Button>(R.id.buttonOk).performClick()

        assertEquals(MainActivity::class.java.name, Host.nextName(complete))
        val member = Host.server.member(phone)!!
        assertEquals(hoId, member.hoId)
        assertEquals(IoTServer.REPRESENTATIVE, member.type)
        assertEquals(member.token, Host.prefs().getString("token", ""))
    }

    @Test
    fun phoneValidationShowsTheServersAnswer() {
        val member = Host.signIn()
        // requestValidation checks its refusals in this order. Dashes fail the digits-only rule
        // (400). The first unoccupied ho, a "202" in the seed, gives 404. A phone that already
        // joined gives 409. Each case must show its own message.
        val cases = listOf(
            Triple(Host.freshHo(), "010-1234-5678", "잘못된 요청입니다."),
            Triple(Host.server.hos.values.first { !it.occupied }.id, Host.phone(), "미입주 상태입니다."),
            Triple(Host.freshHo(), member, "이미 가입된 회원입니다.")
        )
        for ((ho, phone, message) in cases) {
            val screen = phoneScreen(ho)
            type(screen, R.id.editTextPhone, phone)
            screen.findViewById<Button>(R.id.buttonNext).performClick()
            Host.waitFor { Host.dialog().isShowing && Host.dialogMessage() == message }
            // After a refusal Next stays enabled, so the number can be corrected and sent again.
            assertTrue(screen.findViewById<Button>(R.id.buttonNext).isEnabled)
        }
    }

    @Test
    fun anotherApartmentTakesAwayTheDongsOfTheFirst() {
        val address = Robolectric.buildActivity(SignupAddressActivity::class.java).setup().get()
        val apts = address.findViewById<Spinner>(R.id.spinnerAPTName)
        val dongs = address.findViewById<Spinner>(R.id.spinnerAPTDong)
        pick(apts, Host.server.apts[0].name)
        // The seed gives every apartment two dongs, so a count of three means the spinner holds
        // one entry of its own besides them. After the second apartment's dong request gets a 500,
        // only that entry remains.
        Host.waitFor { dongs.count == 3 }
        Host.failing("/master/dong", 500) { pick(apts, Host.server.apts[1].name) }
        assertEquals(1, dongs.count)
    }

    @Test
    fun nextNeedsTenCharactersOnSignUpAndLogin() {
        for (screen in listOf(phoneScreen(1), Robolectric.buildActivity(LoginPhoneActivity::class.java).setup().get())) {
            // Nine characters keep Next disabled and ten enable it, on the signup screen (ho 1)
            // and on the login screen alike.
            type(screen, R.id.editTextPhone, "010123456")
            assertFalse(screen.findViewById<Button>(R.id.buttonNext).isEnabled)
            type(screen, R.id.editTextPhone, "0101234567")
            assertTrue(screen.findViewById<Button>(R.id.buttonNext).isEnabled)
        }
    }

    @Test
    fun wrongCodeShowsTheErrorAndThreeCloseTheScreen() {
        // The screen compares what is typed with the "validationCode" extra, 1234, so every "0000"
        // below is a wrong try.
        val intent = Intent().putExtra("ho", 1).putExtra("phone", Host.phone()).putExtra("validationCode", "1234")
        val code = Robolectric.buildActivity(SignupAuthCodeActivity::class.java, intent).setup().get()
        type(code, R.id.editTextAuthCode, "0000")
        assertEquals(View.VISIBLE, code.findViewById<View>(R.id.textViewErrorMessage).visibility)
        // A wrong code clears the field, so the same digits typed again count as a new try. The
        // second wrong try leaves the screen open, and the third finishes it with a toast.
        assertEquals("", code.findViewById<EditText>(R.id.editTextAuthCode).text.toString())
        type(code, R.id.editTextAuthCode, "0000")
        assertFalse(code.isFinishing)
        type(code, R.id.editTextAuthCode, "0000")
        assertTrue(code.isFinishing)
        assertEquals("인증번호 3회 오류입니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun retryAfterTheTimerAsksForANewCode() {
        val ho = Host.freshHo()
        val phone = Host.phone()
        val first = Host.server.requestValidation(ho, phone).validation_code
        val intent = Intent().putExtra("ho", ho).putExtra("phone", phone).putExtra("validationCode", first)
        val code = Robolectric.buildActivity(SignupAuthCodeActivity::class.java, intent).setup().get()
        val retry = code.findViewById<Button>(R.id.buttonRetry)
        assertFalse(retry.isEnabled)
        // 181 000 ms is one second past three minutes; Retry is disabled before that point and
        // enabled after it.
        Host.pass(181_000)
        assertTrue(retry.isEnabled)
        retry.performClick()
        // Retry is disabled again after the click. The code typed next is read after this, and
        // newCode keeps only the latest code for each phone.
        Host.waitFor { !retry.isEnabled }
        type(code, R.id.editTextAuthCode, Host.server.validationCodes.getValue(phone))
        assertEquals(SignupCompleteActivity::class.java.name, Host.nextName(code))
    }
}
