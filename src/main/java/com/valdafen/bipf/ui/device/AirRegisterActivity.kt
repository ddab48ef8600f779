/*
 * Guides the user through registering an air sensor on a four-page pager driven by one Next button
 * and the page counter mPage, which runs from 1 to 5. On page 2 the phone must be joined to a
 * Wi-Fi network whose SSID starts with "INDOOR_", and that SSID is stored in WifiInfo. Entering
 * page 4 calls send() on the fourth fragment. On page 5 the phone must have left the sensor
 * network before the stored SSID is posted to the IoT service, with a loading dialog shown until
 * the reply arrives. On Android O and later, location permission and the GPS provider are checked
 * when the screen opens.
 */
package com.valdafen.bipf.ui.device

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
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
import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.data.ModelPostAirSensor
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.data.WifiInfo
import com.valdafen.bipf.net.ErrorMsg
import com.valdafen.bipf.net.IoTService
import com.valdafen.bipf.net.IoTServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog

import kotlinx.android.synthetic.main.activity_air_register.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AirRegisterActivity : AppCompatActivity() {
    /**
     * Set true when location permission is granted, or right away below Android O.
     */
    private var mGrantedPermissionLocation = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_air_register)

        buttonPrev.setOnClickListener {
            finish()
        }

        imageButtonGuide.setOnClickListener {
            val intent = Intent(this, GasLockGuideActivity::class.java)
            startActivity(intent)
        }

        buttonNext.setOnClickListener {
            // The first when checks the page being left, because mPage still holds its old value
            // here. The second when acts on the page being entered after the increment.
            when(mPage) {
                2 -> {
                    val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                    val wifiInfo = wifiManager.connectionInfo
                    // connectionInfo.ssid wraps UTF-8 names in double quotes, so "\"INDOOR_01\""
                    // becomes "INDOOR_01" before the prefix test. A null SSID becomes "", which
                    // fails the test and shows the error dialog.
                    var deviceSSID = (wifiInfo.ssid ?: "").replace("\"", "")

                    if(deviceSSID.startsWith("INDOOR_")
                        == false) {
                        val dialog = CustomAlertDialog(this, false, "", "공기 센서와 연결되어 있지 않습니다.\nWIFI 설정에서 공기 센서와 연결하세요.\n - 현재 연결된 WIFI : ${deviceSSID}")
                        dialog.show()
                        dialog.setNegativeListener(null)
                        dialog.setPositiveListener(View.OnClickListener {
                            dialog.dismiss()
                        })
                        // Returning here skips the increment, so the user stays on page 2 until
                        // the phone joins a sensor network.
                        return@setOnClickListener
                    }
                    WifiInfo.device_ssid = deviceSSID
                }
            }

            // The counter stops at 5, and only four fragments exist, so page 5 leaves the pager at
            // index 3. Further taps at 5 run the page 5 branch again and retry registration.
            if(mPage < 5) {
                mPage++
            }

            when(mPage) {
                2 -> {
                    imageViewPage.setImageResource(R.drawable.img_process_02)
                    viewPager.setCurrentItem(1, true)
                }
                3 -> {
                    imageViewPage.setImageResource(R.drawable.img_process_03)
                    viewPager.setCurrentItem(2, true)

                    // The button is relabelled and disabled here. The third page fragment
                    // re-enables it through the callback it passes to bindHomeWifi.
                    buttonNext.text = "확인"
                    setEnabledButtonNext(false)
                }
                4 -> {
                    imageViewPage.setImageResource(R.drawable.img_process_04)
                    viewPager.setCurrentItem(3, true)
                    setEnabledButtonNext(false)

                    // The casts rely on the fragment order set in onCreate, where index 3 is
                    // AirRegisterPage4Fragment. The button is disabled before send() is called.
                    val adapter = viewPager.adapter as GasLockRegisterPageAdapter
                    val page = adapter.getItem(3) as AirRegisterPage4Fragment
                    page.send()
                }
                5 -> {
                    val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                    val wifiInfo = wifiManager.connectionInfo
                    var deviceSSID = (wifiInfo.ssid ?: "").replace("\"", "")

                    // This is the reverse of the page 2 check: registration needs a network other
                    // than the sensor's. Returning keeps mPage at 5, so the next tap checks again.
                    if(deviceSSID.startsWith("INDOOR_")) {
                        val dialog = CustomAlertDialog(this, false, "", "공기 센서와 연결되어 있습니다.\nWIFI 설정에서 인터넷이 가능한 공유기를 선택하시고 재시도해주세요.")
                        dialog.show()
                        dialog.setNegativeListener(null)
                        dialog.setPositiveListener(View.OnClickListener {
                            dialog.dismiss()
                        })
                        return@setOnClickListener
                    }
                    // Posts WifiInfo.device_ssid, which was stored when the user left page 2.
                    registerDevice()
                }
            }
        }

        // The order of addFragment calls fixes the pager indices: indices 0 to 3 match mPage
        // values 1 to 4, which the setCurrentItem calls above depend on.
        val adapter = GasLockRegisterPageAdapter(supportFragmentManager)
        adapter.addFragment(AirRegisterPage1Fragment(), "")
        adapter.addFragment(AirRegisterPage2Fragment(), "")
        adapter.addFragment(AirRegisterPage3Fragment(), "")
        adapter.addFragment(AirRegisterPage4Fragment(), "")

        viewPager.adapter = adapter
        viewPager.setPagingEnabled(false)

        // A denied request finishes the activity, a rationale prompt just continues the request,
        // and request errors are ignored. The GPS check below runs straight after check() and does
        // not wait for the permission result.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                        mGrantedPermissionLocation = true
                    }
                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                        token?.continuePermissionRequest()
                    }
                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                        finish()
                    }
                })
                .withErrorListener(object : PermissionRequestErrorListener {
                    override fun onError(error: DexterError?) {
                    }
                })
                .check()

            // When the GPS provider is off, confirming the dialog opens the system location
            // settings.
            if(checkGpsStatus() == false) {
                val dialog = CustomAlertDialog(this, false, "", "WIFI 정보를 얻기 위해서는 위치 정보 활성화가 필요합니다.")
                dialog.show()
                dialog.setNegativeListener(null)
                dialog.setPositiveListener(View.OnClickListener {
                    dialog.dismiss()

                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(intent)
                })
            }
        } else {
            mGrantedPermissionLocation = true
        }
    }

    /**
     * Reports only whether the GPS provider is enabled; other location providers are not checked.
     */
    fun checkGpsStatus(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Pairs the enabled state with a colour: blue when enabled, grey when disabled.
     */
    fun setEnabledButtonNext(isEnable: Boolean) {
        if(isEnable) {
            buttonNext.setBackgroundColor(Color.rgb(0, 198, 255))
            buttonNext.setEnabled(true)
        } else {
            buttonNext.setBackgroundColor(Color.rgb(204, 204, 204))
            buttonNext.setEnabled(false)
        }
    }
    /**
     * mPage starts at 1 and is only changed by the Next handler and init().
     */
    private val service: IoTService = IoTServiceFactory.get()
    private var mProgressDialog: AppCompatDialog? = null
    private var mPage = 1

    /**
     * Does nothing if the activity is finishing or a loading dialog is already showing, so
     * repeated calls don't stack dialogs.
     */
    fun showLoading(activity: Activity) {

        if (activity.isFinishing) return

        if (mProgressDialog != null && mProgressDialog!!.isShowing) return

        mProgressDialog = AppCompatDialog(activity)
        mProgressDialog!!.setCancelable(false)
        mProgressDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mProgressDialog!!.setContentView(R.layout.progress_loading)
        mProgressDialog!!.show()


        var img_loading_frame = mProgressDialog!!.findViewById<ImageView>(R.id.imageview_frame_loading)
        // The cast requires the image's background to be an AnimationDrawable. Starting the
        // animation is posted so that it runs after the view is laid out.
        var frameAnimation = img_loading_frame?.getBackground() as AnimationDrawable
        img_loading_frame!!.post(Runnable { frameAnimation.start() })
    }

    /**
     * Does nothing when no dialog was created or it is already dismissed.
     */
    fun hideLoading() {
        if (mProgressDialog != null && mProgressDialog!!.isShowing)
            mProgressDialog!!.dismiss()
    }

    /**
     * Returns to the first page, re-enables Next and clears the stored Wi-Fi data.
     */
    fun init() {
        mPage = 1
        viewPager.setCurrentItem(0, false)
        setEnabledButtonNext(true)

        WifiInfo.clear()
    }

    /**
     * Both callbacks call hideLoading first, so the dialog opened here closes on every outcome.
     */
    private fun registerDevice() {
        showLoading(this@AirRegisterActivity)

        service.postAirSensor(UserInfo.authToken, WifiInfo.device_ssid).enqueue(object : Callback<ModelPostAirSensor> {
            override fun onFailure(call: Call<ModelPostAirSensor>, t: Throwable) {
                hideLoading()
                val dialog = CustomAlertDialog(this@AirRegisterActivity, false, "", ErrorMsg.MSG_ERROR_NETWORK_ERROR)
                dialog.show()
                dialog.setNegativeListener(null)
                dialog.setPositiveListener(View.OnClickListener {
                    dialog.dismiss()
                })
            }

            override fun onResponse(call: Call<ModelPostAirSensor>, response: Response<ModelPostAirSensor>) {
                hideLoading()

                // An HTTP 401 ends the app through MainActivity instead of showing a dialog.
                if (response.code() == 401) {
                    MainActivity.getInstance()?.finishApp()
                    return
                }

                if (response.isSuccessful) {
                    val body = response.body()!!

                    // An HTTP success can still carry a failing status_code in its body. For
                    // example, 409 shows the duplicate message with the sensor SSID, 500 shows the
                    // generic connection message, and 201 reloads the main web view and closes
                    // this screen. The body!! above assumes a successful reply always has a body.
                    if (200 > body.status_code ||
                        299 < body.status_code) {

                        if(body.status_code  == 409) {
                            val errorMsg = "중복된 사용자가 있습니다.\n센서 재 확인 해 주세요.\n센서 ID : ${WifiInfo.device_ssid}\n대표번호 : 070-0000-0000"
                            val dialog = CustomAlertDialog(this@AirRegisterActivity, false, "", errorMsg)
                            dialog.show()
                            dialog.setNegativeListener(null)
                            dialog.setPositiveListener(View.OnClickListener {
                                dialog.dismiss()
                            })
                        } else {
                            val errorMsg = "서버와 통신할 수 없습니다.\n인터넷 연결을 확인하시고 다시 시도하세요."
                            val dialog = CustomAlertDialog(this@AirRegisterActivity, false, "", errorMsg)
                            dialog.show()
                            dialog.setNegativeListener(null)
                            dialog.setPositiveListener(View.OnClickListener {
                                dialog.dismiss()
                            })
                        }
                    } else {
                        MainActivity.getInstance()?.reloadWebView()
                        finish()
                    }
                } else {
                    // For other HTTP errors, ErrorMsg builds the message from the status code and
                    // the error body text, using "" when there is no error body.
                    val msg = ErrorMsg.toString(response.code(), response.errorBody()?.string() ?: "")
                    val dialog = CustomAlertDialog(this@AirRegisterActivity, false, "", msg)
                    dialog.show()
                    dialog.setNegativeListener(null) // cancle
                    dialog.setPositiveListener(View.OnClickListener {
                        dialog.dismiss()
                    })
                }
            }
        })
    }
}
