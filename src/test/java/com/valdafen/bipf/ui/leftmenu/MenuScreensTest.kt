/*
 * Tests the remaining left-menu screens, each opened from the main screen with Host.menu. The
 * alarm screen posts a switch to the server and undoes it when the server fails. The AI speaker
 * screen links a Google sign-in email to the member and unlinks it, with a failing attempt first
 * each way. App info shows the version and opens the licence, terms and privacy screens. Service
 * info picks its text and picture from the apartment type the household was created with.
 */
package com.valdafen.bipf.ui.leftmenu

import android.accounts.Account
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.valdafen.bipf.Host
import com.valdafen.bipf.R
import com.valdafen.bipf.data.AlarmInfo
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.ui.common.LicenseInfoActivity
import com.valdafen.bipf.ui.common.PolicyPrivateActivity
import com.valdafen.bipf.ui.common.PolicyTermsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuScreensTest {

    @Before
    fun start() = Host.start()

    @Test
    fun alarmSwitchIsPostedAndTheAirBadRowFollowsAir() {
        val main = Host.openMain()
        // Set before the screen opens, so it starts with air off and the bad-air row hidden.
        AlarmInfo.enabled_air_quality = false
        val alarm = Host.menu<MenuAlarmActivity>(main, R.id.textViewMenuAlarm)
        val airBad = alarm.findViewById<View>(R.id.linearLayoutAirBad)
        assertEquals(View.GONE, airBad.visibility)
        alarm.findViewById<View>(R.id.imageButtonSwitchAir).performClick()
        // The row follows the switch at once, before the server answers.
        assertEquals(View.VISIBLE, airBad.visibility)
        val flags = Host.server.member(UserInfo.phone)!!.userapp
        Host.waitFor { flags.getValue("enabled_air_quality") }
    }

    @Test
    fun alarmSwitchTheServerRefusesTurnsBack() {
        val main = Host.openMain()
        AlarmInfo.enabled_air_quality = false
        val alarm = Host.menu<MenuAlarmActivity>(main, R.id.textViewMenuAlarm)
        // The path answers 500 only inside this block.
        Host.failing("/api/userapp", 500) {
            alarm.findViewById<View>(R.id.imageButtonSwitchAir).performClick()
            Host.waitFor { Host.dialogMessage() == "알림 설정 저장을 실패하였습니다." }
        }
        // On failure both the flag and the row go back to off.
        assertFalse(AlarmInfo.enabled_air_quality)
        assertEquals(View.GONE, alarm.findViewById<View>(R.id.linearLayoutAirBad).visibility)
    }

    @Test
    fun aiSpeakerLinksTheSignedInEmailAndUnlinksIt() {
        val main = Host.openMain()
        val member = Host.server.member(UserInfo.phone)!!
        val speaker = Host.menu<MenuAISpeakerActivity>(main, R.id.textViewMenuAISpeaker)
        // The result the sign-in screen returns, carrying an account built from an email.
        val signedIn = Intent().putExtra(
            "googleSignInAccount", GoogleSignInAccount.fromAccount(Account("home@example.com", "com.google"))
        )
        speaker.findViewById<ViewGroup>(R.id.buttonGoogleSignIn).getChildAt(0).performClick()
        // the host's list of started activities also holds the plain starts that led here
        var signIn = shadowOf(speaker).nextStartedActivityForResult
        // Entries with requestCode -1 are plain starts; skip them to reach the sign-in request.
        while (signIn.requestCode == -1) signIn = shadowOf(speaker).nextStartedActivityForResult
        Host.failing("/api/user/email") {
            shadowOf(speaker).callOnActivityResult(signIn.requestCode, Activity.RESULT_OK, signedIn)
            Host.waitFor { Host.dialogMessage() == "이메일 등록을 실패하였습니다." }
        }
        // The same result is delivered again, this time with the server working.
        shadowOf(speaker).callOnActivityResult(signIn.requestCode, Activity.RESULT_OK, signedIn)
        Host.waitFor { Host.dialogMessage() == "이메일 등록을 완료하였습니다." }
        assertEquals("home@example.com", member.email)

        // Reopened, the screen is in the linked state, where the same button unlinks.
        val again = Host.menu<MenuAISpeakerActivity>(main, R.id.textViewMenuAISpeaker)
        Host.failing("/api/user/email") {
            again.findViewById<ViewGroup>(R.id.buttonGoogleSignIn).getChildAt(0).performClick()
            Host.waitFor { Host.dialogMessage() == "이메일 해지를 실패하였습니다." }
        }
        // A failed unlink leaves the email on the server.
        assertEquals("home@example.com", member.email)
        again.findViewById<ViewGroup>(R.id.buttonGoogleSignIn).getChildAt(0).performClick()
        Host.waitFor { Host.dialogMessage() == "이메일 연동을 해지하였습니다." }
        assertNull(member.email)
    }

    @Test
    fun appInfoShowsTheVersionAndOpensLicencesTermsAndPrivacy() {
        val main = Host.openMain()
        val info = Host.menu<MenuAppInfoActivity>(main, R.id.textViewMenuAppInfo)
        assertEquals("1.0.0", info.findViewById<TextView>(R.id.textViewVersion).text)
        val rows = listOf(
            R.id.linearLayoutLicenseInfo to LicenseInfoActivity::class.java,
            R.id.linearLayoutTerms to PolicyTermsActivity::class.java,
            R.id.linearLayoutPolicy to PolicyPrivateActivity::class.java
        )
        for ((row, screen) in rows) {
            info.findViewById<View>(row).performClick()
            assertEquals(screen.name, Host.nextName(info))
        }
    }

    @Test
    fun serviceInfoShowsPremiumOrBasic() {
        for ((apt, text, picture) in listOf(
            Triple(1, "프리미엄 서비스", R.drawable.img_serviceinfo_illust_01),
            Triple(2, "보급형 서비스", R.drawable.img_serviceinfo_illust_02)
        )) {
            // The household is created with the given type; type 1 expects premium text and
            // picture, type 2 basic.
            val main = Host.openMain(Host.freshHo(apt))
            val info = Host.menu<MenuServiceInfoActivity>(main, R.id.textViewMenuServiceInfo)
            assertEquals(text, info.findViewById<TextView>(R.id.textViewServiceType).text)
            // createdFromResId compares the resource the drawable was loaded from, not its pixels.
            assertEquals(picture, shadowOf(info.findViewById<ImageView>(R.id.imageViewServiceType).drawable).createdFromResId)
        }
    }
}
