/*
 * Lets the user rename the gas breaker cached in UserInfo. The field starts with the current name,
 * and a TextWatcher enables saving only while the text contains "가스차단기". A save tap posts the new
 * name with the auth token and the device serial. A 401 reply calls MainActivity's finishApp. A
 * 2xx body status updates the cached name, reloads MainActivity's web view and finishes with
 * RESULT_OK. Every other outcome shows a one-button CustomAlertDialog.
 */
package com.valdafen.bipf.ui.device

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher

import androidx.appcompat.app.AppCompatActivity

import com.valdafen.bipf.R
import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.data.ModelPostGasbreaker
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.net.ErrorMsg
import com.valdafen.bipf.net.IoTServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog

import android.app.Activity
import android.content.Intent

import kotlinx.android.synthetic.main.activity_device_nick_edit_input.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceNickEditInputActivity : AppCompatActivity() {
    private var name = ""
    val service = IoTServiceFactory.get()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_nick_edit_input)

        // Both double-bang operators throw if no gas breaker or no name is cached, so this screen
        // must not be opened before those are set.
        name = UserInfo.modelGasbreaker!!.name!!
        editTextName.setText(name)

        //이름 저장버튼
        buttonSave.isEnabled = false
        // The button starts grey and disabled. Because setText above runs before the TextWatcher
        // is attached, it stays that way until the user edits the text.
        buttonSave.setBackgroundColor(Color.rgb(204, 204, 204))

        //이전버튼
        buttonPrev.setOnClickListener {
            finish()
        }

        //이름 저장버튼
        buttonSave.setOnClickListener {
            // Sends the text as it is at tap time, not the startup name. The serial is read again
            // here and throws if it was cleared meanwhile.
            service.postGasbreaker(UserInfo.authToken, editTextName.text.toString(), UserInfo.modelGasbreaker!!.serial!!)
                .enqueue(object: Callback<ModelPostGasbreaker> {
                    override fun onFailure(call: Call<ModelPostGasbreaker>, t: Throwable) {
                        CustomAlertDialog(
                            this@DeviceNickEditInputActivity, false,
                            "", ErrorMsg.MSG_ERROR_NETWORK_ERROR
                        ).run {
                            show()
                            setNegativeListener(null)
                            setPositiveListener({
                                dismiss()
                            })
                        }
                    }

                    //가스차단기 이름 저장 결과 처리
                    override fun onResponse(call: Call<ModelPostGasbreaker>, response: Response<ModelPostGasbreaker>) {
                        // An unauthorized reply ends the app through MainActivity and skips all
                        // other handling. The null-safe call does nothing when getInstance returns
                        // null.
                        if (response.code() == 401) {
                            MainActivity.getInstance()?.finishApp()
                            return
                        }
                        if (response.isSuccessful) {
                            // A 2xx HTTP code is not enough, because the body's own status_code
                            // must also be in 200..299. For example, HTTP 200 with status_code 400
                            // gets the generic dialog below. body() is asserted non-null, so an
                            // empty successful body throws.
                            if (200 <= response.body()!!.status_code && 299 >= response.body()!!.status_code) {
                                // Updating the shared model first means later readers of UserInfo
                                // see the new name, and the caller receives it in the "name"
                                // extra.
                                UserInfo.modelGasbreaker!!.name = editTextName.text.toString()
                                MainActivity.getInstance()?.reloadWebView()
                                val intent = Intent()
                                intent.putExtra("name", editTextName.text.toString())
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            } else {
                                CustomAlertDialog(
                                    this@DeviceNickEditInputActivity, false,
                                    "", "서버와 통신할 수 없습니다.\n다시 시도하세요."
                                ).run {
                                    show()
                                    setNegativeListener(null)
                                    setPositiveListener({
                                        dismiss()
                                    })
                                }
                            }
                        } else {
                            CustomAlertDialog(
                                this@DeviceNickEditInputActivity, false,
                                "", ErrorMsg.toString(response.code(), response.errorBody()?.string() ?: "")
                            ).run {
                                show()
                                setNegativeListener(null)
                                setPositiveListener({
                                    dismiss()
                                })
                            }
                        }
                    }
                })
        }

        //이름 텍스트뷰 체크
        editTextName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs after every edit and matches the text anywhere in the string. For example,
                // "my 가스차단기" enables the button, and deleting part of that word greys it out
                // again.
                if (s.toString().contains("가스차단기")) {
                    buttonSave.isEnabled = true
                    buttonSave.setBackgroundColor(Color.rgb(0, 198, 255))
                } else {
                    //버튼비활성화
                    buttonSave.isEnabled = false
                    buttonSave.setBackgroundColor(Color.rgb(204, 204, 204))
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {}

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {}
        })
    }
}
