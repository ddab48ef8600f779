/*
 * Opens, from the login screen's sign-up dialog, the terms link and then the privacy link, and
 * waits until each document screen shows server text beginning with the matching title. Each
 * document screen is the activity the link started from the login activity.
 */
package com.valdafen.bipf.ui.common

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.valdafen.bipf.Host
import com.valdafen.bipf.R
import com.valdafen.bipf.ui.signup.LoginActivity
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PolicyTest {

    @Before
    fun start() = Host.start()

    @Test
    fun signUpPolicyLinksShowTheServersTermsAndPrivacyPolicy() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.buttonSignup).performClick()
        for ((link, title) in listOf(R.id.textViewTerms to "서비스 이용약관", R.id.textViewPolicy to "개인정보 처리방침")) {
            Host.dialog().findViewById<TextView>(link).performClick()
            val document = Host.next<Activity>(login)
            val content = document.findViewById<TextView>(R.id.textViewContent)
            // The content is loaded asynchronously, so the test waits instead of asserting at
            // once.
            Host.waitFor { content.text.startsWith(title) }
        }
    }
}
