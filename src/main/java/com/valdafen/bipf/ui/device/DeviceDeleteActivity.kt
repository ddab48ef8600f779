/*
 * Lets the user pick one of three device kinds (the gas breaker, the air sensor or the noise
 * sensor) and delete it on the server after a confirmation dialog. Three check images toggle three
 * flags. Each toggle that turns its flag on clears the other two, so at most one flag is true when
 * the confirm button reads them. The confirm handler shows a CustomAlertDialog for the selected
 * kind, and its positive button sends the matching IoTService delete call with UserInfo.authToken.
 * Each callback closes the app on 401; a 2xx status_code in the body reloads MainActivity's web
 * view and closes this screen, and anything else shows a toast.
 */
package com.valdafen.bipf.ui.device

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.data.ModelDeleteAirSensor
import com.valdafen.bipf.data.ModelDeleteGasbreaker
import com.valdafen.bipf.data.ModelDeleteNoiseSensor
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.extension.toast
import com.valdafen.bipf.net.ErrorMsg
import com.valdafen.bipf.net.IoTService
import com.valdafen.bipf.net.IoTServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog

import kotlinx.android.synthetic.main.activity_device_delete.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceDeleteActivity : AppCompatActivity() {

    /**
     * Built by IoTServiceFactory when the activity is created; every delete request below is sent
     * through it.
     */
    val service: IoTService = IoTServiceFactory.get()

    /**
     * Selection flags for the three device kinds. Only the check-image listeners change them and
     * only the confirm listener reads them. All start false, so pressing confirm before any pick
     * falls through to the "nothing to delete" dialog.
     */
    var mIsDeleteGasLock = false
    var mIsDeleteAir = false
    var mIsDeleteNoise = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_delete)

        // Falls back to a fixed label when UserInfo holds no gas breaker model or its name is
        // null.
        val name = UserInfo.modelGasbreaker?.name ?: "가스차단기"

        textViewGasLock.text = name

        // Cancel closes the screen without sending any request.
        textViewDeleteCancel.setOnClickListener {
            finish()
        }

        textViewDeleteConfirm.setOnClickListener {

            // The flags are tested in the order gas, air, noise. Because the toggles below keep at
            // most one flag true, exactly one of the four branches runs.
            if (mIsDeleteGasLock) {
                // The dialog is shown before its listeners are attached. The delete request is
                // sent only from the positive button, so the negative button just dismisses the
                // dialog and sends nothing.
                var dialog = CustomAlertDialog(this, false, "", "가스차단기를 삭제하시겠습니까?")
                dialog.show()
                dialog.setNegativeListener(View.OnClickListener {
                    dialog.dismiss()
                })
                dialog.setPositiveListener(View.OnClickListener {
                    dialog.dismiss()
                    // The request is sent asynchronously with the stored token after the dialog is
                    // gone. Its outcome appears only through the callbacks below.
                    service.deleteGasbreaker(UserInfo.authToken).enqueue(object:
                        Callback<ModelDeleteGasbreaker> {
                        // A transport failure is told and leaves the selection and screen as they
                        // are.
                        override fun onFailure(
                            call: Call<ModelDeleteGasbreaker>,
                            t: Throwable
                        ) {
                            this@DeviceDeleteActivity.toast(ErrorMsg.MSG_ERROR_NETWORK_ERROR)
                        }

                        override fun onResponse(
                            call: Call<ModelDeleteGasbreaker>,
                            response: Response<ModelDeleteGasbreaker>
                        ) {

                            // 401 is treated as an invalid session and closes the whole app, if a
                            // MainActivity instance exists. Any other non-2xx HTTP code is told
                            // through ErrorMsg.
                            if (response.code() == 401) {
                                MainActivity.getInstance()?.finishApp()
                            } else {
                                if(response.isSuccessful) {
                                    // Success needs both an HTTP 2xx status and a status_code in
                                    // the body within 200..299. For example, HTTP 200 with
                                    // status_code 404 lands in the else branch and reports that
                                    // there is no gas breaker to delete.
                                    when(response.body()!!.status_code) {
                                        in 200..299 -> {
                                            // Clearing the cached model means later reads of
                                            // UserInfo.modelGasbreaker see none.
                                            UserInfo.modelGasbreaker = null
                                            this@DeviceDeleteActivity.toast(
                                                "가스차단기가 삭제되었습니다."
                                            )
                                            // Resets "gasregwaiting" in the private "bipf"
                                            // preferences. commit writes synchronously, so the
                                            // value is stored before MainActivity reloads below.
                                            getSharedPreferences("bipf", Context.MODE_PRIVATE).edit().apply{
                                                putBoolean("gasregwaiting", false)
                                                commit()
                                            }

                                            // If a MainActivity instance exists, its web view
                                            // history is cleared and the page is reloaded. When
                                            // getInstance returns null, this step is skipped and
                                            // only this screen closes.
                                            MainActivity.getInstance()?.apply {
                                                clearHistoryWebView()
                                                reloadWebView()
                                            }
                                            // finish runs only on success. Every failure path
                                            // leaves the screen open with the selection unchanged,
                                            // so the user can confirm again.
                                            finish()

                                        }
                                        else -> {
                                            this@DeviceDeleteActivity.toast(
                                                "삭제할 가스차단기가 없습니다."
                                            )
                                        }
                                    }
                                } else {
                                    // A non-2xx code other than 401 is turned into a message by
                                    // ErrorMsg from the code and the error body text. An empty
                                    // string is used when there is no error body.
                                    this@DeviceDeleteActivity.toast(
                                        ErrorMsg.toString(response.code(), response.errorBody()?.string() ?: "")
                                    )
                                }
                            }

                        }
                    })
                })
            } else if (mIsDeleteAir) {
                // Same dialog and callback flow as the gas branch, against deleteAirSensor. On
                // success it changes no stored model or preference.
                var dialog = CustomAlertDialog(this, false, "", "공기 센서를를 삭제하시겠습니까?")
                dialog.show()
                dialog.setNegativeListener(View.OnClickListener {
                    dialog.dismiss()
                })
                dialog.setPositiveListener(View.OnClickListener {
                    dialog.dismiss()
                    service.deleteAirSensor(UserInfo.authToken).enqueue(object:
                        Callback<ModelDeleteAirSensor> {
                        override fun onFailure(
                            call: Call<ModelDeleteAirSensor>,
                            t: Throwable
                        ) {
                            this@DeviceDeleteActivity.toast(ErrorMsg.MSG_ERROR_NETWORK_ERROR)
                        }

                        override fun onResponse(
                            call: Call<ModelDeleteAirSensor>,
                            response: Response<ModelDeleteAirSensor>
                        ) {

                            if (response.code() == 401) {
                                MainActivity.getInstance()?.finishApp()
                            } else {
                                if(response.isSuccessful) {
                                    // The same two-level check as the gas branch: HTTP success
                                    // first, then a body status_code within 200..299.
                                    when(response.body()!!.status_code) {
                                        in 200..299 -> {

                                            this@DeviceDeleteActivity.toast(
                                                "공기 센서가 삭제되었습니다."
                                            )
                                            MainActivity.getInstance()?.apply {
                                                clearHistoryWebView()
                                                reloadWebView()
                                            }
                                            finish()
                                        }
                                        else -> {
                                            this@DeviceDeleteActivity.toast(
                                                "삭제할 공기 센서가 없습니다."
                                            )
                                        }
                                    }
                                } else {
                                    this@DeviceDeleteActivity.toast(
                                        ErrorMsg.toString(response.code(), response.errorBody()?.string() ?: "")
                                    )
                                }
                            }

                        }
                    })
                })
            } else if (mIsDeleteNoise) {
                // Same flow again, against deleteNoiseSensor. On success it only refreshes
                // MainActivity's web view and closes the screen.
                var dialog = CustomAlertDialog(this, false, "", "층간소음 센서를를 삭제하시겠습니까?")
                dialog.show()
                dialog.setNegativeListener(View.OnClickListener {
                    dialog.dismiss()
                })
                dialog.setPositiveListener(View.OnClickListener {
                    dialog.dismiss()
                    service.deleteNoiseSensor(UserInfo.authToken).enqueue(object:
                        Callback<ModelDeleteNoiseSensor> {
                        override fun onFailure(
                            call: Call<ModelDeleteNoiseSensor>,
                            t: Throwable
                        ) {
                            this@DeviceDeleteActivity.toast(ErrorMsg.MSG_ERROR_NETWORK_ERROR)
                        }

                        override fun onResponse(
                            call: Call<ModelDeleteNoiseSensor>,
                            response: Response<ModelDeleteNoiseSensor>
                        ) {

                            if (response.code() == 401) {
                                MainActivity.getInstance()?.finishApp()
                            } else {
                                if(response.isSuccessful) {
                                    // A body status_code outside 200..299 on an HTTP success is
                                    // reported as "no noise sensor to delete", not as an error.
                                    when(response.body()!!.status_code) {
                                        in 200..299 -> {

                                            this@DeviceDeleteActivity.toast(
                                                "층간소음 센서가 삭제되었습니다."
                                            )

                                            MainActivity.getInstance()?.apply {
                                                clearHistoryWebView()
                                                reloadWebView()
                                            }
                                            finish()

                                        }
                                        else -> {
                                            this@DeviceDeleteActivity.toast(
                                                "삭제할 층간소음 센서가 없습니다."
                                            )
                                        }
                                    }
                                } else {
                                    this@DeviceDeleteActivity.toast(
                                        ErrorMsg.toString(response.code(), response.errorBody()?.string() ?: "")
                                    )
                                }
                            }

                        }
                    })
                })
            } else {
                // Reached when no flag is set. This is an information dialog: its negative
                // listener is passed as null and its positive button only dismisses it.
                var dialog = CustomAlertDialog(this, false, "", "삭제할 항목이 없습니다.")
                dialog.show()
                dialog.setNegativeListener(null)
                dialog.setPositiveListener(View.OnClickListener {
                    dialog.dismiss()
                })
            }

        }

        // 삭제할 디바이스 선택
        imageViewCheckGasLock.setOnClickListener {
            // Tapping flips this flag. Turning it on also clears the air and noise flags and
            // switches their images to btn_check_d, keeping the choice exclusive. Turning it off
            // leaves the others as they are. For example, with air checked, a tap here gives gas
            // true, air false, noise false.
            mIsDeleteGasLock = !mIsDeleteGasLock
            if (mIsDeleteGasLock) {
                imageViewCheckGasLock.setImageResource(R.drawable.btn_check_p)
                mIsDeleteAir = false
                imageViewCheckAir.setImageResource(R.drawable.btn_check_d)
                mIsDeleteNoise = false
                imageViewCheckNoise.setImageResource(R.drawable.btn_check_d)
            } else {
                imageViewCheckGasLock.setImageResource(R.drawable.btn_check_d)
            }
        }

        // Mirror of the gas toggle for the air flag: setting it clears gas and noise, and clearing
        // it touches only its own image.
        imageViewCheckAir.setOnClickListener {
            mIsDeleteAir = !mIsDeleteAir
            if (mIsDeleteAir) {
                imageViewCheckAir.setImageResource(R.drawable.btn_check_p)
                mIsDeleteGasLock = false
                imageViewCheckGasLock.setImageResource(R.drawable.btn_check_d)
                mIsDeleteNoise = false
                imageViewCheckNoise.setImageResource(R.drawable.btn_check_d)
            } else {
                imageViewCheckAir.setImageResource(R.drawable.btn_check_d)
            }
        }

        // Mirror of the gas toggle for the noise flag: setting it clears gas and air, and clearing
        // it touches only its own image.
        imageViewCheckNoise.setOnClickListener {
            mIsDeleteNoise = !mIsDeleteNoise
            if (mIsDeleteNoise) {
                imageViewCheckNoise.setImageResource(R.drawable.btn_check_p)
                mIsDeleteGasLock = false
                imageViewCheckGasLock.setImageResource(R.drawable.btn_check_d)
                mIsDeleteAir = false
                imageViewCheckAir.setImageResource(R.drawable.btn_check_d)
            } else {
                imageViewCheckNoise.setImageResource(R.drawable.btn_check_d)
            }
        }

    }

}
