/*
 * Runs the phone verification step of signup. It takes ho, phone and a first validationCode from
 * the intent extras and starts a three-minute countdown on the retry button. When exactly four
 * characters are typed, they are compared locally with validationCode; a match sends postMember,
 * and on success stores phone and token before opening SignupCompleteActivity. Retry asks
 * postValidation for a new code and restarts the countdown. validationCode is shared state: it is
 * cleared when the timer expires, when retry is tapped and after a failed member call, so later
 * entries cannot match until a new code arrives.
 */
package com.valdafen.bipf.ui.signup

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.data.ModelPostMember
import com.valdafen.bipf.data.ModelPostValidation
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.extension.toast
import com.valdafen.bipf.net.ErrorMsg
import com.valdafen.bipf.net.IoTService
import com.valdafen.bipf.net.IoTServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignupAuthCodeActivity : AppCompatActivity() {
    /**
     * Kept as a field so the back button, a failed member call, onDestroy and a new startTimer
     * call can cancel it.
     */
    private var timer: CountDownTimer? = null
    /**
     * Seconds shown on the retry button; onTick decrements it rather than reading
     * millisUntilFinished.
     */
    private var remainTick = 0
    val service: IoTService = IoTServiceFactory.get()

    var ho = 0
    var phone = ""
    var validationCode = ""
    var mRetryCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_auth_code)
        // Defaults to -1 when the extra is missing; ho and phone are sent unchanged with both
        // requests.
        ho = intent.getIntExtra("ho", -1)
        phone = intent.getStringExtra("phone") ?: ""
        validationCode = intent.getStringExtra("validationCode") ?: ""

        findViewById<TextView>(R.id.textViewPhone).text = phone
        findViewById<TextView>(R.id.textViewErrorMessage).visibility = View.INVISIBLE

        findViewById<ImageButton>(R.id.buttonPrev).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Cancelled before finishing so onTick stops writing to this screen's button.
                timer?.cancel()
                finish()
            }
        })

        // [재시도] 버튼 
        findViewById<Button>(R.id.buttonRetry).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Clearing the code makes every entry fail until the new code arrives, and
                // resetting the counter gives three fresh attempts.
                validationCode = ""
                mRetryCount = 0

                service.postValidation(ho, phone).enqueue(object: Callback<ModelPostValidation> {
                    override fun onFailure(call: Call<ModelPostValidation>, t: Throwable) {
                        var message = ErrorMsg.MSG_ERROR_NETWORK_ERROR

                        val dialog = CustomAlertDialog(this@SignupAuthCodeActivity, false, "", message)
                        dialog.show()
                        dialog.setNegativeListener(null)
                        dialog.setPositiveListener(object: View.OnClickListener {
                            override fun onClick(p0: View?) {
                                dialog.dismiss()
                            }
                        })
                    }

                    override fun onResponse(call: Call<ModelPostValidation>, response: Response<ModelPostValidation>) {
                        var message = ""
                        if (response.isSuccessful) {
                            Log.d("onResponse", response.toString())
                            val body: ModelPostValidation? = response.body()
                            if (body != null) {
                                // The body carries its own status_code apart from the HTTP code; a
                                // 2xx value here adopts the new code and restarts the countdown,
                                // and return skips the dialog.
                                if (body.status_code in 200..299) {
                                    validationCode = body.validation_code
                                    startTimer()
                                    return
                                }
                                else {
                                    // Unlisted codes give an empty message, but the dialog is
                                    // still shown.
                                    message = when (body.status_code) {
                                        400 -> "잘못된 요청입니다."
                                        404 -> "미입주 상태입니다."
                                        409 -> "이미 가입된 회원입니다."
                                        500 -> "서버 오류입니다."
                                        else -> ""
                                    }
                                }
                            }
                            else {
                                message = "응답이 없습니다."
                            }

                        } else {
                            // For a non-2xx HTTP response, ErrorMsg builds the text from the code
                            // and the error body, or from an empty string when there is no body.
                            message = ErrorMsg.toString(
                                response.code(),
                                response.errorBody()?.string() ?: ""
                            )
                        }

                        val dialog = CustomAlertDialog(this@SignupAuthCodeActivity, false, "", message)
                        dialog.show()
                        dialog.setNegativeListener(null)
                        dialog.setPositiveListener(object: View.OnClickListener {
                            override fun onClick(p0: View?) {
                                dialog.dismiss()
                            }
                        })
                    }

                })

            }

        })

        // Only afterTextChanged does work; the check runs after every edit.
        findViewById<EditText>(R.id.editTextAuthCode).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                val enteredValidationCode = s.toString()
                // Input is checked only at exactly four characters: "12" does nothing and "1234"
                // is compared.
                if (enteredValidationCode.length == 4) {
                    // Once validationCode has been cleared to "", a four-character entry can never
                    // match, so it takes the mismatch branch.
                    if (enteredValidationCode == validationCode) {
                        service.postMember(ho, phone, "").enqueue(object: Callback<ModelPostMember> {
                            override fun onFailure(call: Call<ModelPostMember>, t: Throwable) {
                                var message = ErrorMsg.MSG_ERROR_NETWORK_ERROR

                                val dialog = CustomAlertDialog(this@SignupAuthCodeActivity, false, "", message)
                                dialog.show()
                                dialog.setNegativeListener(null)
                                dialog.setPositiveListener(object: View.OnClickListener {
                                    override fun onClick(p0: View?) {
                                        dialog.dismiss()
                                    }
                                })
                            }
                            override fun onResponse(call: Call<ModelPostMember>, response: Response<ModelPostMember>) {
                                var message = ""
                                if (response.isSuccessful) {
                                    Log.d("onResponse", response.toString())
                                    val body: ModelPostMember? = response.body()
                                    if (body != null) {
                                        if (body.status_code in 200..299) {

                                            // The in-memory UserInfo and the "bipf" preferences
                                            // get the same phone and token.
                                            UserInfo.phone = phone
                                            UserInfo.token = body.token

                                            // SharedPreferences에 계정정보 저장
                                            val pref = getSharedPreferences("bipf", Activity.MODE_PRIVATE)
                                            val editor = pref.edit()
                                            editor.putString("phone", UserInfo.phone)
                                            editor.putString("token", UserInfo.token)
                                            // commit writes synchronously, so the values are
                                            // stored before the completion screen starts.
                                            editor.commit()

                                            startSignupCompleteActivity()

                                            return
                                        }
                                        else {
                                            message = when (body.status_code) {
                                                400 -> "잘못된 요청입니다."
                                                404 -> "미입주 상태입니다."
                                                409 -> "이미 가입된 회원입니다."
                                                500 -> "서버 오류입니다."
                                                else -> ""
                                            }
                                        }
                                    }
                                    else {
                                        message = "응답이 없습니다."
                                    }

                                } else {
                                    message = ErrorMsg.toString(
                                        response.code(),
                                        response.errorBody()?.string() ?: ""
                                    )
                                }

                                val dialog = CustomAlertDialog(this@SignupAuthCodeActivity, false, "", message)
                                dialog.show()
                                dialog.setNegativeListener(null)
                                dialog.setPositiveListener(object: View.OnClickListener {
                                    override fun onClick(p0: View?) {
                                        dialog.dismiss()
                                    }
                                })

                                // After any failed member call, the countdown stops and the code
                                // is cleared, so the user must tap retry; the button is restored
                                // the same way as in onFinish.
                                timer?.cancel()
                                validationCode = ""
                                findViewById<Button>(R.id.buttonRetry).text = "재시도"
                                findViewById<Button>(R.id.buttonRetry).isEnabled = true
                                findViewById<Button>(R.id.buttonRetry).setBackgroundColor(Color.rgb(0, 198, 255))
                            }
                        })
                    }
                    else {
                        // Clearing the field runs afterTextChanged again with an empty string,
                        // which the length check ignores.
                        findViewById<EditText>(R.id.editTextAuthCode).setText("")
                        findViewById<TextView>(R.id.textViewErrorMessage).visibility = View.VISIBLE

                        // The first and second mismatches keep the screen open; on the third, the
                        // count becomes 3, which is greater than 2, so a toast is shown and the
                        // screen closes.
                        mRetryCount++
                        if (mRetryCount > 2) {
                            this@SignupAuthCodeActivity.toast("인증번호 3회 오류입니다.")
                            finish()
                        }
                    }
                }
            }
        })

        // The first countdown starts at creation for the code passed in the intent.
        startTimer()
    }

    /**
     * Disables retry and starts the 180-second countdown that limits how long the current
     * validationCode is accepted.
     */
    fun startTimer() {
        findViewById<Button>(R.id.buttonRetry).isEnabled = false
        findViewById<Button>(R.id.buttonRetry).setBackgroundColor(Color.rgb(115, 120, 123))

        // The value is 181 because CountDownTimer calls onTick once right at start, so the first
        // label shows 180.
        remainTick = 181
        // The earlier timer is cancelled so two timers never decrement the same remainTick.
        timer?.cancel()
        // 180000 ms with a 1000 ms interval gives a three-minute window with one tick per second.
        timer = object: CountDownTimer(180000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                remainTick--
                findViewById<Button>(R.id.buttonRetry).text = "재시도 ("  + remainTick + ")"
            }

            override fun onFinish() {
                // At expiry, the code is discarded and retry is enabled again.
                validationCode = ""
                findViewById<Button>(R.id.buttonRetry).text = "재시도"
                findViewById<Button>(R.id.buttonRetry).isEnabled = true
                findViewById<Button>(R.id.buttonRetry).setBackgroundColor(Color.rgb(0, 198, 255))
            }

        }
        timer?.start()
    }

    override fun onDestroy() {
        // The timer is cancelled so no tick or finish callback touches views after the activity is
        // destroyed.
        timer?.cancel()
        super.onDestroy()
    }

    fun startSignupCompleteActivity() {
        val intent = Intent(this, SignupCompleteActivity::class.java)
        // CLEAR_TOP closes any activities above an existing completion screen in the task, and
        // finish removes this verification screen from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }
}
