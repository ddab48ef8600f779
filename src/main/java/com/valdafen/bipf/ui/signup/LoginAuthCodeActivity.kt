/*
 * Checks the four-digit login code. The phone number, code and token arrive as intent extras, and
 * the code is compared locally once four characters are typed. A three-minute CountDownTimer keeps
 * retry disabled, and when it finishes it clears validationCode so a late entry cannot match.
 * Retry calls getLogin, and on success it takes the new code and token and restarts the timer. A
 * match saves phone and token to UserInfo and to the "bipf" preferences, then opens MainActivity.
 */
package com.valdafen.bipf.ui.signup

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher

import androidx.appcompat.app.AppCompatActivity

import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.data.ModelLogin
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.extension.toast
import com.valdafen.bipf.net.ErrorMsg
import com.valdafen.bipf.net.IoTService
import com.valdafen.bipf.net.IoTServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog

import kotlinx.android.synthetic.main.activity_login_auth_code.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginAuthCodeActivity : AppCompatActivity() {
	/**
	 * Replaced on every startTimer and cancelled on back and in onDestroy, so an old timer stops
	 * updating the button.
	 */
	private var mTimer			: CountDownTimer? = null
	private var mRemainTick		= 0
	/**
	 * Counts wrong entries since the last request; the third one closes the screen.
	 */
	var mRetryCount		= 0
	val service: IoTService = IoTServiceFactory.get()
	var phone			= ""
	var validationCode	= ""
	var token			= ""

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_login_auth_code)
		phone			= intent.getStringExtra("phone") ?: ""
		validationCode	= intent.getStringExtra("validationCode") ?: ""
		token			= intent.getStringExtra("token") ?: ""

		textViewPhone.text = phone

		buttonRetry.isEnabled = false
		buttonRetry.setBackgroundColor(Color.rgb(204, 204, 204))
		textViewErrorMessage.visibility = View.INVISIBLE
		buttonPrev.setOnClickListener {
			mTimer?.cancel()
			finish()
		}

		buttonRetry.setOnClickListener {
			validationCode	= ""
			token			= ""
			// With the code cleared, no entry can match until a new code arrives.
			mRetryCount		= 0
			service.getLogin(phone).enqueue(object : Callback<ModelLogin> {
				override fun onFailure(call: Call<ModelLogin>, t: Throwable) {
					CustomAlertDialog(this@LoginAuthCodeActivity, false, "", ErrorMsg.MSG_ERROR_NETWORK_ERROR).apply {
						show()
						setNegativeListener(null)
						setPositiveListener {
							dismiss()
						}
					}
				}

				override fun onResponse(call: Call<ModelLogin>, response: Response<ModelLogin>) {

					val msg: String = if (response.isSuccessful) {
						Log.d("onResponse", response.toString())
						val res = response.body()
						if (res != null) {
							// Any 2xx status in the body counts as success, and the return skips
							// the error dialog below.
							if (res.status_code in 200..299) {
								validationCode  = res.validation_code // 인증번호
								token           = res.token
								startTimer()
								return
							}
							else if (res.status_code == 400) {
								"잘못된 요청입니다."
							}
							else if (res.status_code == 404) {
								"가입되지 않은 번호입니다."
							}
							else if (res.status_code == 500) {
								"서버 오류입니다."
							}
							else {
								"알 수 없는 오류입니다. - " + res.status_code
							}
						}
						else {
							"응답이 없습니다."
						}
					}
					else {
						// HTTP-level failures are formatted by ErrorMsg from the status code and
						// the error body, or from an empty string if there is no body.
						ErrorMsg.toString(response.code(), response.errorBody()?.string() ?: "")
					}

					CustomAlertDialog(this@LoginAuthCodeActivity, false, "", msg).apply {
						show()
						setNegativeListener(null)
						setPositiveListener {
							dismiss()
						}
					}
				}
			})

		}
		editTextAuthCode.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(s: Editable?) {
				// 입력이 완료되면 자동으로 확인됨
				if (s.toString().length == 4) {
					if (s.toString() == validationCode) {
						UserInfo.phone	= phone
						UserInfo.token	= token
						getSharedPreferences("bipf", MODE_PRIVATE).edit().let {
							it.putString("phone", UserInfo.phone)
							it.putString("token", UserInfo.token)
							it.commit()
						}
						startMainActivity()
					}
					else {
						editTextAuthCode.setText("")
						textViewErrorMessage.visibility = View.VISIBLE
						mRetryCount++
						if (mRetryCount > 2) {
							this@LoginAuthCodeActivity.toast("인증번호 3회 오류입니다.")
							finish()
						}
					}
				}
			}
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
		})

		startTimer()
    }
	fun startTimer() {
		buttonRetry.isEnabled = false
		buttonRetry.setBackgroundColor(Color.rgb(115, 120, 123))
		// The value is 181 because onTick decrements before displaying. CountDownTimer calls
		// onTick right at start, so the first label reads 180.
		mRemainTick = 181
		mTimer?.cancel()
		mTimer = object : CountDownTimer(180000, 1000) {
			override fun onTick(millisUntilFinished: Long) {
				mRemainTick--
				buttonRetry.text = "재시도 (" + mRemainTick + ")"
			}
			override fun onFinish() {
				validationCode = ""
				buttonRetry.text = "재시도"
				buttonRetry.isEnabled = true
				buttonRetry.setBackgroundColor(Color.rgb(0, 198, 255))
			}
		}
		mTimer!!.start()
	}
	override fun onDestroy() {
		mTimer?.cancel()
		super.onDestroy()
	}
	private fun startMainActivity() {
		val intent = Intent(this, MainActivity::class.java)
		// CLEAR_TOP removes activities above an existing MainActivity in the task, and finish()
		// then removes this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
		finish()
	}
}
