/*
 * Links a Google account's e-mail to the user on the backend so an AI speaker can be used, or
 * removes that link. UserInfo.email is the shared state: a non-empty value means an e-mail is
 * linked, and it drives both the on-screen text and what the button does. Pressing the button when
 * no e-mail is linked launches the Google sign-in screen; onActivityResult passes its outcome to
 * handleSignInResult, which posts the e-mail through IoTService. Pressing it when an e-mail is
 * linked posts an empty e-mail instead. Local state changes only after the server accepts the
 * request.
 */
package com.valdafen.bipf.ui.leftmenu

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.valdafen.bipf.R
import com.valdafen.bipf.data.ModelPostUserEmail
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.net.IoTService
import com.valdafen.bipf.net.IoTServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MenuAISpeakerActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before initListeners runs, so the click handler and signOut always see
     * an initialized client.
     */
    lateinit var mGoogleSignInClient: GoogleSignInClient

    private val service: IoTService = IoTServiceFactory.get()

    /**
     * Request code that onActivityResult matches to recognise the sign-in result; any other
     * request code is ignored.
     */
    private val RC_SIGN_IN = 200

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_aispeaker)

        //Google sign-in client requesting the account e-mail
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        // initUI runs only here, so the label and info text reflect UserInfo.email as it was on
        // entry; each success path finishes the activity rather than refreshing them.
        initUI()
        initListeners()
    }

    private fun initListeners() {
        findViewById<ImageButton>(R.id.buttonPrev).setOnClickListener { finish() }

        findViewById<com.google.android.gms.common.SignInButton>(R.id.buttonGoogleSignIn).setOnClickListener {
            // The same button toggles: linked means unlink through the server, not linked means
            // start the Google sign-in flow.
            if(isSigned()) {
                signOut()
            }
            else {
                val signInIntent = mGoogleSignInClient.getSignInIntent()
                startActivityForResult(signInIntent, RC_SIGN_IN)
            }
        }
    }

    private fun initUI() {
        // Relies on SignInButton's first child being a TextView; the cast throws
        // ClassCastException if it is not.
        val btn = findViewById<com.google.android.gms.common.SignInButton>(R.id.buttonGoogleSignIn).getChildAt(0) as TextView
        lateinit var info: String
        if(isSigned()) {
            info = "현재 로그인된 계정은 <br><b>${UserInfo.email}</b> 입니다."
            btn.text = "Google 계정 로그아웃"
        }
        else {
            btn.text = "Google 계정으로 로그인"
            info = "AI 스피커를 이용하시려면 AI 스피커에<br>연동하신 구글 계정으로 로그인하세요."
        }
        // Html.fromHtml with a mode flag exists only from API 24, so older devices fall back to
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById<TextView>(R.id.textViewInfo).text = Html.fromHtml(info, Html.FROM_HTML_MODE_COMPACT) // for 24 api and more
        } else {
            findViewById<TextView>(R.id.textViewInfo).text = Html.fromHtml(info)
        }
    }

    private fun isSigned(): Boolean {
        // Only the empty string counts as not linked, matching the value signOut stores.
        return UserInfo.email != ""
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            // A null or failed result intent yields a failed task, which getResult below turns
            // into an ApiException.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws the task's ApiException when sign-in did not succeed, including
            // when the user cancels, which routes control to the catch block.
            val account = completedTask.getResult(ApiException::class.java)

            // The account is requested with requestEmail, but the e-mail can still be null, and
            // nothing is posted then.
            if(account?.email != null) {
                service.postUserEmail(UserInfo.authToken, account.email!!).enqueue(object : Callback<ModelPostUserEmail> {
                    override fun onFailure(call: Call<ModelPostUserEmail>, t: Throwable) {
                        val dialog: CustomAlertDialog = CustomAlertDialog(this@MenuAISpeakerActivity, false,
                            "AI 스피커 연동",
                            "이메일 등록을 실패하였습니다.")
                        dialog.show()
                        dialog.setNegativeListener(null)
                        dialog.setPositiveListener {
                            dialog.dismiss()
                        }
                    }

                    override fun onResponse(call: Call<ModelPostUserEmail>, response: Response<ModelPostUserEmail>) {
                        val code = response.code()
                        // Success needs two checks: an HTTP 2xx status and a body status_code in
                        // 200..299. For example, HTTP 200 with status_code 400 falls through to
                        // the failure dialog.
                        if (code in 200..299) {
                            val data = response.body()
                            if (data != null) {
                                val code = data.status_code

                                if (code in 200..299) {
                                    // The e-mail is stored locally only after the server confirms
                                    // it, so isSigned cannot report a link the server rejected.
                                    UserInfo.email = account.email!!

                                    val dialog: CustomAlertDialog = CustomAlertDialog(this@MenuAISpeakerActivity, false,
                                        "AI 스피커 연동",
                                        "이메일 등록을 완료하였습니다.")
                                    dialog.show()
                                    dialog.setNegativeListener(null)
                                    dialog.setPositiveListener {
                                        dialog.dismiss()
                                        finish()
                                    }
                                    // Returning here skips the shared failure dialog below, which
                                    // every other response path reaches.
                                    return
                                }
                            }
                        }

                        val dialog: CustomAlertDialog = CustomAlertDialog(this@MenuAISpeakerActivity, false,
                            "AI 스피커 연동",
                            "이메일 등록을 실패하였습니다.")
                        dialog.show()
                        dialog.setNegativeListener(null)
                        dialog.setPositiveListener {
                            dialog.dismiss()
                        }
                    }
                })
            }
            else {
                val dialog: CustomAlertDialog = CustomAlertDialog(this, false, "AI 스피커 연동", "이메일이 없습니다.")
                dialog.show()
                dialog.setNegativeListener(null)
                dialog.setPositiveListener {
                    dialog.dismiss()
                }
            }
        } catch (e: ApiException) {
            // Any sign-in failure is reported with the same cancellation message, whatever its
            // status code.
            val dialog: CustomAlertDialog = CustomAlertDialog(this, false,
                "AI 스피커 연동",
                "Google 서비스 연동을 취소하였습니다.")
            dialog.show()
            dialog.setNegativeListener(null)
            dialog.setPositiveListener {
                dialog.dismiss()
            }
        }
    }

    private fun signOut() {
        // Unlinking is sent as an empty e-mail, the same value isSigned treats as not linked.
        service.postUserEmail(UserInfo.authToken, "").enqueue(object : Callback<ModelPostUserEmail> {
            override fun onFailure(call: Call<ModelPostUserEmail>, t: Throwable) {
                val dialog: CustomAlertDialog = CustomAlertDialog(this@MenuAISpeakerActivity, false,
                    "AI 스피커 연동",
                    "이메일 해지를 실패하였습니다.")
                dialog.show()
                dialog.setNegativeListener(null)
                dialog.setPositiveListener {
                    dialog.dismiss()
                }
            }

            override fun onResponse(call: Call<ModelPostUserEmail>, response: Response<ModelPostUserEmail>) {
                val code = response.code()
                if (code in 200..299) {
                    val data = response.body()
                    if (data != null) {
                        val code = data.status_code

                        if (code in 200..299) {
                            // The local e-mail is cleared and the Google session is signed out and
                            // revoked only after the server confirms. A rejected request leaves
                            // the link intact on both sides, and the next sign-in shows the
                            // account chooser again.
                            UserInfo.email = ""
                            mGoogleSignInClient.signOut()
                            mGoogleSignInClient.revokeAccess()

                            val dialog: CustomAlertDialog = CustomAlertDialog(this@MenuAISpeakerActivity, false,
                                "AI 스피커 연동",
                                "이메일 연동을 해지하였습니다.")
                            dialog.show()
                            dialog.setNegativeListener(null)
                            dialog.setPositiveListener {
                                dialog.dismiss()
                                finish()
                            }
                            return
                        }
                    }
                }

                // Reached by non-2xx HTTP codes, an empty body, or a body status_code outside
                // 200..299.
                val dialog: CustomAlertDialog = CustomAlertDialog(this@MenuAISpeakerActivity, false,
                    "AI 스피커 연동",
                    "이메일 해지를 실패하였습니다.")
                dialog.show()
                dialog.setNegativeListener(null)
                dialog.setPositiveListener {
                    dialog.dismiss()
                }
            }
        })
    }
}
