/*
 * Entry screen for users who are not logged in. Signup first shows the policy dialog and moves on
 * to address entry only when it is accepted. Login goes straight to phone entry.
 */
package com.valdafen.bipf.ui.signup

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.valdafen.bipf.R
import com.valdafen.bipf.ui.common.CustomAlertDialog

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_login)

		buttonSignup.setOnClickListener {
			SignupPolicyDialog(this@LoginActivity, false).apply {
				show()
				setNegativeListener {
					dismiss()
				}
				setPositiveListener {
					dismiss()
					// The dialog is dismissed before the next screen starts, so it is not left
					// attached to this activity.
					startSignupAddressActivity()
				}
			}
		}

		buttonLogin.setOnClickListener {
			startLoginPhoneActivity()
		}
	}

	fun startSignupAddressActivity() {
		startActivity(Intent(this, SignupAddressActivity::class.java))
	}

	private fun startLoginPhoneActivity() {
		startActivity(Intent(this, LoginPhoneActivity::class.java))
	}

	// Back asks for confirmation instead of simply closing this screen.
	override fun onBackPressed() {
        CustomAlertDialog(this@LoginActivity, false, "", "앱을 종료하시겠습니까?").apply{
            show()
            setNegativeListener{
                dismiss()
            }
            setPositiveListener{
                dismiss()
                // finishAffinity finishes this activity and every one below it in the task, so the
                // app closes rather than returning to an earlier screen.
                finishAffinity()
            }
        }

    }
}
