/*
 * Sends a phone number to the login endpoint and, when the response body reports success, opens
 * LoginAuthCodeActivity with the phone, validation code and token. onCreate wires the buttons and
 * a text watcher that enables Next only for input of 10 or more characters. It also requests
 * READ_PHONE_STATE and, if granted, prefills the field with the device's line number. Pressing
 * Next disables the button and shows a non-cancelable loading dialog. Each Retrofit callback hides
 * that dialog, then either navigates or shows an alert and re-enables Next; showLoading and
 * hideLoading share mProgressDialog, so only one loading dialog shows at a time.
 */
package com.valdafen.bipf.ui.signup

import android.Manifest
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
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.valdafen.bipf.R
import com.valdafen.bipf.data.ModelLogin
import com.valdafen.bipf.net.ErrorMsg
import com.valdafen.bipf.net.IoTService
import com.valdafen.bipf.net.IoTServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog
import kotlinx.android.synthetic.main.activity_login_phone.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginPhoneActivity : AppCompatActivity() {
    /**
     * Obtained once per activity instance from the factory and reused for every login request.
     */
    val service: IoTService = IoTServiceFactory.get()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_phone)

        // Next starts disabled and grey; the text watcher and onStart later set its state from the
        // input length.
        buttonNext.isEnabled = false
        buttonNext.setBackgroundColor(Color.rgb(204,204,204))
        buttonPrev.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })
        buttonNext.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // Disabled before the request so repeated taps cannot enqueue a second login while
                // one is pending; both callbacks re-enable it, except when the login succeeds and
                // the next screen opens.
                buttonNext.isEnabled = false


                showLoading(this@LoginPhoneActivity)
                // Read once here, so the number sent to the server is the same one passed to the
                // next screen even if the field is edited while the call is in flight.
                val phone = editTextPhone.text.toString()

                service.getLogin(phone).enqueue(object : Callback<ModelLogin> {


                    // Transport-level failures, such as no connection or a timeout, arrive here
                    // rather than in onResponse.
                    override fun onFailure(call: Call<ModelLogin>, t: Throwable) {
                        hideLoading()
                        val dialog =
                            CustomAlertDialog(this@LoginPhoneActivity, false, "", ErrorMsg.MSG_ERROR_NETWORK_ERROR)

                        dialog.show()
                        dialog.setNegativeListener(null)
                        dialog.setPositiveListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                dialog.dismiss()
                            }
                        })
                        buttonNext.isEnabled = true
                    }

                    override fun onResponse(call: Call<ModelLogin>, response: Response<ModelLogin>) {
                        hideLoading()
                        val msg: String
                        // There are three outcomes. A 2xx HTTP response with a body is judged by
                        // the body's own status_code, and a 2xx response without a body gets a
                        // fixed message. Any other HTTP code is turned into text by ErrorMsg from
                        // the code and the error body.
                        if (response.isSuccessful) {
                            Log.d("onResponse", response.toString())
                            val resp = response.body()

                            if (resp != null) {
                                // For example, a status_code of 201 counts as success and 404
                                // selects the unregistered-number message; 302 falls through to
                                // the last branch, which appends the code to the text.
                                if (resp.status_code in 200..299) {
                                    //Login ok
                                    startLoginAuthCodeActivity(phone, resp.validation_code, resp.token)
                                    // The return skips the alert below and leaves Next disabled
                                    // while the next screen opens.
                                    return
                                } else {
                                    msg = if (resp.status_code == 400) {
                                        "잘못된 요청입니다.";
                                    } else if (resp.status_code == 404) {
                                        "등록되지 않은 휴대폰 번호입니다.\n관리사무실로 문의하시기 바랍니다.\n대표번호 : 070-0000-0000";
                                    } else if (resp.status_code == 500) {
                                        "서버 오류입니다.";
                                    } else {
                                        "알 수 없는 오류입니다. - " + resp.status_code;
                                    }
                                }

                            } else {
                                msg = "응답이 없습니다.";
                            }
                        } else {
                            // A missing error body is passed to ErrorMsg as an empty string.
                            msg = ErrorMsg.toString(response.code(), response.errorBody()?.string() ?: "")
                        }

                        val dialog = CustomAlertDialog(this@LoginPhoneActivity, false, "", msg)

                        dialog.show()
                        dialog.setNegativeListener(null)
                        dialog.setPositiveListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                dialog.dismiss()
                            }
                        })
                        buttonNext.isEnabled = true
                    }

                })
            }

        })
        editTextPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Every character counts toward the length, including spaces and dashes; for
                // example, "0101234567" enables Next and "010123456" disables it.
                if(s.toString().length < 10){
                    buttonNext.isEnabled = false
                    buttonNext.setBackgroundColor(Color.rgb(204,204,204))
                }else{
                    buttonNext.isEnabled = true
                    buttonNext.setBackgroundColor(Color.rgb(0,198,255))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // The permission check runs on every onCreate; when access is granted, setText prefills
        // the field, which also triggers the text watcher above.
        Dexter.withActivity(this)
            .withPermission(Manifest.permission.READ_PHONE_STATE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {

                    editTextPhone.setText(phoneNumber)
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {

                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest,
                    token: PermissionToken?
                ) {
                    // Continuing the request lets the system permission dialog appear without any
                    // rationale being shown first.
                    token?.continuePermissionRequest()

                }
            }).withErrorListener {
            }
            .check()

    }

    /**
     * Reapplies the length rule whenever the activity becomes visible again, such as on return
     * from the auth-code screen, where Next had been left disabled after a successful login.
     */
    override fun onStart() {
        super.onStart()

        if(editTextPhone.text.length < 10){
            buttonNext.isEnabled = false
            buttonNext.setBackgroundColor(Color.rgb(204,204,204))
        }else{
            buttonNext.isEnabled = true
            buttonNext.setBackgroundColor(Color.rgb(0,198,255))
        }
    }
    /**
     * The phone, validation code and token are passed under the extra keys "phone",
     * "validationCode" and "token".
     */
    internal fun startLoginAuthCodeActivity(phone: String, validationCode: String, token: String) {
        val _intent = Intent(this, LoginAuthCodeActivity::class.java)
        _intent.putExtra("phone", phone)
        _intent.putExtra("validationCode", validationCode)
        _intent.putExtra("token", token)
        startActivity(_intent)
    }
    /**
     * Reads the line number from TelephonyManager, and any exception, such as a SecurityException
     * when the permission is missing, yields an empty string. Every "+82" in the result is then
     * replaced with "0", so "+821012345678" becomes "01012345678".
     */
    private val phoneNumber: String
        get() {
            var phoneNumber = ""
            phoneNumber = try {
                val tManager =
                    getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                tManager.line1Number
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }

            if (!TextUtils.isEmpty(phoneNumber)) {
                phoneNumber = phoneNumber.replace("+82", "0")
            }

            return phoneNumber
        }

    private var mProgressDialog : AppCompatDialog? = null

    /**
     * Returns without building a dialog if the activity is finishing or a loading dialog is
     * already showing.
     */
    fun showLoading(activity: Activity) {
        if (activity != null && activity.isFinishing()) {
            return
        }
        if (mProgressDialog != null && mProgressDialog!!.isShowing()) {
            return
        }

        mProgressDialog = AppCompatDialog(activity)
        mProgressDialog!!.setCancelable(false)
        val window = mProgressDialog!!.getWindow()
        // A transparent window background leaves only the layout's animated image visible.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mProgressDialog!!.setContentView(R.layout.progress_loading)

        mProgressDialog!!.show()
        val iv = mProgressDialog!!.findViewById<View>(R.id.imageview_frame_loading) as ImageView
        val frameAnimation = iv.background as AnimationDrawable
        // The start is posted to the image view's message queue instead of being called directly,
        // so the animation begins after the dialog's view has been laid out.
        iv.post(object : Runnable {
            override fun run() {
                frameAnimation.start()
            }
        })
    }
    /**
     * Does nothing when no dialog has been created or it is already dismissed; the reference is
     * kept and is replaced on the next showLoading call.
     */
    fun hideLoading() {
        if (mProgressDialog != null && mProgressDialog!!.isShowing()) {
            mProgressDialog!!.dismiss()
        }
    }
}
