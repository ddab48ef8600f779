/*
 * Collects the phone number for signup, checks it with the server, and on success opens
 * SignupAuthCodeActivity with the code the server returns. onCreate prefills the field from the
 * device line number, asks for READ_PHONE_STATE through Dexter, and refills the field once the
 * permission is granted. A text watcher and onStart enable the Next button only at 10 or more
 * characters. A Next tap disables the button, shows the loading dialog and enqueues
 * postValidation. The callbacks hide the loading dialog and then either move on or show an alert
 * and re-enable the button. The activity shares `ho` and the single loading dialog across these
 * steps.
 */
package com.valdafen.bipf.ui.signup

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog

import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.karumi.dexter.listener.single.PermissionListener
import com.valdafen.bipf.R
import com.valdafen.bipf.data.ModelPostValidation
import com.valdafen.bipf.net.ErrorMsg
import com.valdafen.bipf.net.IoTService
import com.valdafen.bipf.net.IoTServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignupPhoneActivity : AppCompatActivity() {
    /**
     * Holds the one loading dialog; showLoading creates a new one only when none is showing, and
     * hideLoading dismisses it but keeps the reference.
     */
    private var mProgressDialog: AppCompatDialog? = null
    val service: IoTService = IoTServiceFactory.get()
    /**
     * Read from the launching intent in onCreate (-1 when the extra is absent), then sent in
     * postValidation and forwarded to the next screen.
     */
    private var ho = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_phone)
        ho = intent.getIntExtra("ho", -1)

        // Starts disabled and grey; the text watcher, triggered by the prefill below, and onStart
        // set the real state.
        findViewById<Button>(R.id.buttonNext).also {
            it.isEnabled = false
            it.setBackgroundColor(Color.rgb(204, 204, 204))
        }
        findViewById<ImageButton>(R.id.buttonPrev)
            .also {
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        finish()
                    }

                })
            }

        findViewById<Button>(R.id.buttonNext)
            .also {
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Disabling before enqueueing stops repeat taps from sending a second
                        // request while one is in flight; only the error paths re-enable it here.
                        it.isEnabled = false
                        showLoading(this@SignupPhoneActivity)
                        // Read at tap time; this exact string goes to the server and to the next
                        // screen, even if the field is edited afterwards.
                        val phone =
                            findViewById<EditText>(R.id.editTextPhone).text.toString()

                        service.postValidation(ho, phone)
                            .enqueue(object : Callback<ModelPostValidation> {
                                override fun onResponse(
                                    call: Call<ModelPostValidation>,
                                    response: Response<ModelPostValidation>
                                ) {
                                    // Runs first, so the spinner is gone on every path, including
                                    // the success path that returns early.
                                    hideLoading()
                                    val message: String
                                    if (response.isSuccessful) {
                                        Log.d("onResponse", response.toString())
                                        val modelPostValidation = response.body()
                                        if (modelPostValidation != null) {
                                            // An HTTP success is not enough; the body's
                                            // status_code decides, so HTTP 200 carrying
                                            // status_code 409 shows the 409 message.
                                            if (modelPostValidation.status_code in 200..299) {
                                                startSignupAuthCodeActivity(phone,
                                                    modelPostValidation.validation_code)
                                                // Returning here skips the alert and leaves Next
                                                // disabled; onStart restores it when the user comes
                                                // back to this screen.
                                                return
                                            }
                                            // Codes outside the four listed fall to else, which
                                            // appends the number, so 403 yields the generic text
                                            // ending in "- 403".
                                            message = when (modelPostValidation.status_code) {
                                                400 -> "잘못된 요청입니다."
                                                404 -> "미입주 상태입니다."
                                                409 -> "이미 가입된 회원입니다."
                                                500 -> "서버 오류입니다."
                                                else -> {
                                                    "알 수 없는 오류입니다. - ${modelPostValidation.status_code}"
                                                }
                                            }
                                        } else {
                                            // Covers an HTTP success whose body is null.
                                            message = "응답이 없습니다."
                                        }
                                    } else {
                                        // Non-2xx HTTP status. ErrorMsg builds the text from the
                                        // code and the error body's text.
                                        message =
                                            ErrorMsg.toString(response.code(), response.errorBody()?.string() ?: "");
                                    }
                                    // Every non-success outcome of onResponse ends here with a
                                    // single alert whose positive button only dismisses it.
                                    val dialog =
                                        CustomAlertDialog(this@SignupPhoneActivity, false, "", message)
                                    dialog.show()
                                    dialog.setNegativeListener(null)
                                    dialog.setPositiveListener(object : View.OnClickListener {
                                        override fun onClick(view: View?) {
                                            dialog.dismiss()
                                        }
                                    })
                                    // Lets the user correct the number and retry.
                                    findViewById<Button>(R.id.buttonNext).isEnabled = true
                                }

                                // Called for network or conversion failures; the message is fixed
                                // and does not depend on the throwable.
                                override fun onFailure(
                                    call: Call<ModelPostValidation>,
                                    t: Throwable
                                ) {
                                    hideLoading()
                                    val dialog = CustomAlertDialog(
                                        this@SignupPhoneActivity,
                                        false,
                                        "",
                                        ErrorMsg.MSG_ERROR_NETWORK_ERROR
                                    )
                                    dialog.show()
                                    dialog.setNegativeListener(null)
                                    dialog.setPositiveListener(object : View.OnClickListener {
                                        override fun onClick(view: View?) {
                                            dialog.dismiss()
                                        }
                                    })
                                    findViewById<Button>(R.id.buttonNext).also {
                                        it.isEnabled = true
                                    }
                                }
                            })
                    }
                })
            }

        findViewById<EditText>(R.id.editTextPhone).apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Counts raw characters, including spaces or dashes, so 9 characters disable
                    // the button and 10 enable it, whatever the characters are.
                    if (s.toString().length < 10) {
                        this@SignupPhoneActivity.findViewById<Button>(R.id.buttonNext).also {
                            it.isEnabled = false
                            it.setBackgroundColor(Color.rgb(204, 204, 204))
                        }
                    } else {
                        this@SignupPhoneActivity.findViewById<Button>(R.id.buttonNext).also {
                            it.isEnabled = true
                            it.setBackgroundColor(Color.rgb(0, 198, 255))
                        }
                    }
                }
            })
        }

        // Fills the field before any permission check; without the permission getPhoneNumber
        // yields "". setText also fires the watcher above, so the button colour follows the
        // prefilled length.
        findViewById<EditText>(R.id.editTextPhone).setText(getPhoneNumber()) //휴대폰 번호 가져오기
        Dexter.withActivity(this)
            .withPermission(android.Manifest.permission.READ_PHONE_STATE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    // Fills the field a second time, now that the line number can be read.
                    findViewById<EditText>(R.id.editTextPhone).setText(getPhoneNumber())
                }

                // A denial changes nothing; the field keeps the earlier prefill or whatever the
                // user typed.
                override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?,
                    token: PermissionToken?
                ) {
                    // Goes straight on to the system prompt without showing any rationale.
                    token?.continuePermissionRequest()
                }
            }).withErrorListener(object : PermissionRequestErrorListener {
                override fun onError(error: DexterError?) {
                }
            }).check()
    }

    /**
     * Runs after onCreate and again on each return to this screen. It recomputes the button from
     * the current text, which also undoes the disabled state left by the success path.
     */
    override fun onStart() {
        super.onStart()
        if (findViewById<EditText>(R.id.editTextPhone).text.length < 10) {
            findViewById<Button>(R.id.buttonNext).also {
                it.isEnabled = false
                it.setBackgroundColor(Color.rgb(204, 204, 204))
            }
        } else {
            findViewById<Button>(R.id.buttonNext).also {
                it.isEnabled = true
                it.setBackgroundColor(Color.rgb(0, 198, 255))
            }
        }
    }

    /**
     * Called only after a 2xx status_code. This activity is not finished here, so Back returns to
     * it.
     */
    fun startSignupAuthCodeActivity(phone: String, validationCode: String) {
        val intent = Intent(this, SignupAuthCodeActivity::class.java)
        intent.putExtra("ho", ho)
        intent.putExtra("phone", phone)
        intent.putExtra("validationCode", validationCode)
        startActivity(intent)
    }

    /**
     * The permission may be missing when this runs. Any exception from the telephony call, such as
     * a SecurityException, is caught, and the method returns "".
     */
    @SuppressLint("MissingPermission")
    private fun getPhoneNumber(): String {
        var phoneNumber = ""

        try {
            val tManager =
                this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            phoneNumber = tManager.getLine1Number()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            // Swaps every "+82" for "0", turning an international-form number such as "+8210…"
            // into the local form "010…".
            phoneNumber = phoneNumber.replace("+82", "0")
        }
        return phoneNumber
    }

    /**
     * Returns without doing anything if the activity is finishing or a loading dialog is already
     * showing, so only one spinner exists at a time.
     */
    fun showLoading(activity: Activity) {
        if (activity.isFinishing) {
            return
        }
        if (mProgressDialog != null && mProgressDialog?.isShowing!!) {
            return
        }
        // Creates a new non-cancelable dialog with a transparent window, so only the layout's
        // animated image is visible.
        mProgressDialog = AppCompatDialog(activity)
        mProgressDialog?.setCancelable(false)
        mProgressDialog!!.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        mProgressDialog?.setContentView(R.layout.progress_loading)
        mProgressDialog?.show()
        val imageViewFrameLoading: ImageView? =
            mProgressDialog?.findViewById(R.id.imageview_frame_loading)
        // The image's background must be an AnimationDrawable. Starting it from a posted runnable
        // runs the start after the shown dialog's view has been attached.
        val frameLoading = imageViewFrameLoading?.getBackground() as AnimationDrawable
        imageViewFrameLoading!!.post(object : Runnable {
            override fun run() {
                frameLoading.start()
            }
        })
    }

    /**
     * Does nothing when no dialog was created or it is already dismissed, so both callbacks can
     * call it unconditionally.
     */
    fun hideLoading() {
        if (mProgressDialog != null && mProgressDialog!!.isShowing) {
            mProgressDialog!!.dismiss()
        }
    }
}
