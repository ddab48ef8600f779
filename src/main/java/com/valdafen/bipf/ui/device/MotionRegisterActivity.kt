/*
 * Runs a five-step wizard that registers a motion sensor, with `mPage` counting the steps and the
 * Next button driving every transition. Step 2 needs the phone to be on the sensor's own WIFI, and
 * that SSID is saved in `WifiInfo`. Step 4 tells the fourth pager fragment to send. Step 5 needs
 * the phone off the sensor's WIFI before `registerDevice` posts the saved SSID and location to the
 * server. `showLoading` and `hideLoading` share `mProgressDialog` to cover that request.
 */
package com.valdafen.bipf.ui.device

import android.Manifest
import android.app.Activity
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
import com.valdafen.bipf.data.ModelPostMotionSensor
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.data.WifiInfo
import com.valdafen.bipf.net.ErrorMsg
import com.valdafen.bipf.net.IoTService
import com.valdafen.bipf.net.IoTServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Hosts the registration pager and holds the step state; the pager fragments are created in
 * onCreate and reached through the adapter by index.
 */
class MotionRegisterActivity : AppCompatActivity() {
    /**
     * Retrofit-style service used only by registerDevice to post the sensor registration.
     */
    private val service: IoTService = IoTServiceFactory.get()
    /**
     * Current wizard step, from 1 to 5; it is one more than the pager item shown for steps 1 to 4.
     */
    private var mPage : Int = 1
    /**
     * The single loading dialog; showLoading replaces it only when it is not already showing.
     */
    private var mProgressDialog : AppCompatDialog? = null

    /**
     * Set to true when location permission is granted on Android O and above, or unconditionally
     * on older versions.
     */
    private var mGrantedPermissionLocation: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_motion_register)

        // The back button closes the wizard without resetting any saved WifiInfo values.
        findViewById<ImageButton>(R.id.buttonPrev).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
        findViewById<ImageButton>(R.id.imageButtonGuide).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(this@MotionRegisterActivity, GasLockGuideActivity::class.java)
                startActivity(intent)
            }
        })


        // Each tap first checks the step it leaves, then advances mPage and updates the UI for the
        // new step. An early return leaves mPage unchanged, so the user stays on the same step.
        findViewById<Button>(R.id.buttonNext).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Leaving step 2 is allowed only while the phone is joined to the sensor's
                // network.
                if (mPage == 2) {
                    val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                    // WifiManager returns the SSID wrapped in double quotes when it is UTF-8, so
                    // "\"STR_ABC\"" becomes "STR_ABC" below. A null SSID is treated as empty,
                    // which then fails the prefix check.
                    var currentSSID = wifiManager.connectionInfo.ssid
                    if (currentSSID == null) currentSSID = ""
                    currentSSID = currentSSID.replace("\"", "")
                    // The sensor's network is recognised only by the "STR_" prefix, which is
                    // case-sensitive.
                    if (!currentSSID.startsWith("STR_")) {
                        val message = "동작 감지 센서와 연결되어 있지 않습니다.\n" +
                                "WIFI 설정에서 동작 감지 센서와 연결하세요.\n" +
                                " - 현재 연결된 WIFI : " + currentSSID
                        val dialog =
                            CustomAlertDialog(this@MotionRegisterActivity, false, "", message)
                        dialog.show()
                        dialog.setNegativeListener(null)
                        dialog.setPositiveListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                dialog.dismiss()

                            }
                        })
                        // Returning here skips the increment, so mPage stays 2 and the pager does
                        // not move.
                        return
                    }
                    // Saved for registerDevice, which later sends it as the device identifier.
                    WifiInfo.device_ssid = currentSSID
                }
                // Caps mPage at 5. A tap on step 4 gives 5, and any later tap at 5 stays at 5 and
                // retries registration.
                if (mPage < 5) {
                    mPage++

                }
                when (mPage) {
                    2 -> {
                        findViewById<ImageView>(R.id.imageViewPage).setImageResource(R.drawable.img_process_02)
                        findViewById<NonSwipeViewPager>(R.id.viewPager).setCurrentItem(1, true)
                    }
                    3 -> {
                        findViewById<ImageView>(R.id.imageViewPage).setImageResource(R.drawable.img_process_03)
                        findViewById<NonSwipeViewPager>(R.id.viewPager).setCurrentItem(2, true)
                        val button = findViewById<Button>(R.id.buttonNext)
                        button.text = "확인"
                        // Step 3 starts with Next disabled, and it stays disabled until something
                        // calls setEnabledButtonNext(true).
                        setEnabledButtonNext(false)
                    }
                    4 -> {
                        findViewById<ImageView>(R.id.imageViewPage).setImageResource(R.drawable.img_process_04)
                        findViewById<NonSwipeViewPager>(R.id.viewPager).setCurrentItem(3, true)
                        setEnabledButtonNext(false)
                        // getItem(3) is the fourth fragment added in onCreate, so the cast relies
                        // on that order. send() is called on the same instance the adapter holds.
                        val adapter = findViewById<NonSwipeViewPager>(R.id.viewPager).adapter as GasLockRegisterPageAdapter
                        val page = adapter.getItem(3) as MotionRegisterPage4Fragment
                        page.send()
                    }
                    // Registration can start only from here. It is reached on the tap after step 4
                    // and again on each retry.
                    5 -> {
                        val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                        var currentSSID = wifiManager.connectionInfo.ssid
                        if (currentSSID == null) currentSSID = ""
                        currentSSID = currentSSID.replace("\"", "")
                        // Registration needs internet access, so the sensor's own WIFI must be left first
                        if (currentSSID.startsWith("STR_")) {
                            val message = "동작 감지 센서와 연결되어 있습니다.\n" +
                                    "WIFI 설정에서 인터넷이 가능한 공유기를 선택하시고 재시도해주세요."
                            val dialog =
                                CustomAlertDialog(this@MotionRegisterActivity, false, "", message)
                            dialog.show()
                            dialog.setNegativeListener(null)
                            dialog.setPositiveListener(object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                    dialog.dismiss()
                                }
                            })
                            return
                        }
                        registerDevice()
                    }
                }
            }
        })

        // The order of addFragment calls fixes the indexes used by setCurrentItem and getItem(3)
        // above.
        val customPagerAdapter = GasLockRegisterPageAdapter(supportFragmentManager)
        customPagerAdapter.addFragment(MotionRegisterPage1Fragment(), "")
        customPagerAdapter.addFragment(MotionRegisterPage2Fragment(), "")
        customPagerAdapter.addFragment(MotionRegisterPage3Fragment(), "")
        customPagerAdapter.addFragment(MotionRegisterPage4Fragment(), "")

        findViewById<NonSwipeViewPager>(R.id.viewPager).adapter = customPagerAdapter
        findViewById<NonSwipeViewPager>(R.id.viewPager).setPagingEnabled(false)

        // On Android O and above, reading the WIFI SSID in this flow needs fine location
        // permission, so it is requested here. Older versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                        mGrantedPermissionLocation = true

                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permission: PermissionRequest?,
                        token: PermissionToken?
                    ) {
                        // Continues the request without showing any custom explanation first.
                        token?.continuePermissionRequest()
                    }

                    // Without location permission the SSID check cannot work, so the wizard
                    // closes.
                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                        finish()
                    }
                }).withErrorListener(object : PermissionRequestErrorListener {
                    override fun onError(error: DexterError?) {
                    }
                }).check()
            // This runs right after check() returns, not in the permission callbacks. The GPS
            // prompt may therefore appear before the permission has been answered.
            if (!checkGpsStatus()) {
                val message = "WIFI 정보를 얻기 위해서는 위치 정보 활성화가 필요합니다."
                val dialog =
                    CustomAlertDialog(this@MotionRegisterActivity, false, "", message)
                dialog.show()
                dialog.setNegativeListener(null)
                dialog.setPositiveListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        dialog.dismiss()
                        // Opens the system location settings after the dialog is dismissed.
                        // Nothing here checks the GPS state again when the user returns.
                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivity(intent)
                    }
                })
            }
        } else {
            mGrantedPermissionLocation = true
        }
    }

    /**
     * Reports only the GPS provider, so location turned on with network provider alone still
     * counts as off.
     */
    fun checkGpsStatus(): Boolean {
        var locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Background colour and enabled state are always changed together: blue and enabled for true,
     * grey and disabled for false.
     */
    fun setEnabledButtonNext(value: Boolean) {
        if (value) {
            findViewById<Button>(R.id.buttonNext).setBackgroundColor(Color.rgb(0, 198, 255))
            findViewById<Button>(R.id.buttonNext).isEnabled = true
        } else {
            findViewById<Button>(R.id.buttonNext).setBackgroundColor(Color.rgb(204, 204, 204))
            findViewById<Button>(R.id.buttonNext).isEnabled = false
        }
    }
    /**
     * Does nothing if the activity is finishing or a loading dialog is already showing. Repeated
     * calls therefore never stack dialogs.
     */
    fun showLoading(activity: Activity) {
        if( activity.isFinishing ) {
            return;
        }

        if( mProgressDialog != null && mProgressDialog!!.isShowing ) {
            return;
        }

        // A new non-cancelable dialog with a transparent window is built on every call that gets
        // past the checks above.
        mProgressDialog = AppCompatDialog( activity )
        mProgressDialog?.setCancelable( false )
        mProgressDialog?.window!!.setBackgroundDrawable( ColorDrawable( android.graphics.Color.TRANSPARENT ) )
        mProgressDialog?.setContentView( R.layout.progress_loading )
        mProgressDialog?.show()

        val iv_retrofit_loading = mProgressDialog?.findViewById<ImageView> (R.id.imageview_frame_loading)
        val frameAnimation = iv_retrofit_loading?.background as AnimationDrawable
        // The frame animation is started in a posted Runnable, so it runs after the dialog's view
        // has been laid out.
        iv_retrofit_loading?.post(Runnable { frameAnimation.start() })
    }

    /**
     * Safe to call when no dialog was ever created; it only dismisses a dialog that is showing.
     */
    fun hideLoading() {
        if( ( mProgressDialog != null ) && mProgressDialog!!.isShowing ) {
            mProgressDialog!!.dismiss()
        }
    }

    /**
     * Resets the step counter, pager position and Next button, and clears every saved WifiInfo
     * value.
     */
    fun init() {
        mPage = 1
        findViewById<NonSwipeViewPager>(R.id.viewPager).setCurrentItem(0, false)
        setEnabledButtonNext(true)

        WifiInfo.clear()

    }
    /**
     * Posts the auth token, saved sensor SSID and motion location asynchronously. Every callback
     * path hides the loading dialog before doing anything else.
     */
    private fun registerDevice() {
        showLoading(this)
        service.postMotionSensor(UserInfo.authToken, WifiInfo.device_ssid, WifiInfo.motion_location)
            .enqueue(object : Callback<ModelPostMotionSensor> {
                override fun onFailure(call: Call<ModelPostMotionSensor>, t: Throwable) {
                    hideLoading()
                    val dialog = CustomAlertDialog(
                        this@MotionRegisterActivity, false, "",
                        ErrorMsg.MSG_ERROR_NETWORK_ERROR
                    )
                    dialog.show()
                    dialog.setNegativeListener(null)
                    dialog.setPositiveListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            dialog.dismiss()
                        }
                    })
                }
                override fun onResponse(
                    call: Call<ModelPostMotionSensor>,
                    response: Response<ModelPostMotionSensor>
                ) {
                    var message: String
                    hideLoading()
                    // HTTP 401 closes the whole app through MainActivity, and no dialog is shown.
                    if (response.code() == 401) {
                        MainActivity.getInstance()?.finishApp()
                    } else if (response.isSuccessful) {
                        val item = response.body()!!
                        val code = item.status_code
                        // A 2xx HTTP reply can still carry an error in its body's status_code. For
                        // example, 204 counts as success, while 409 or 500 shows a dialog.
                        if (200 > code || 299 < code) {
                            // 409 is treated as a duplicate registration, and the message includes
                            // the SSID that was sent.
                            if (item.status_code == 409) {
                                message = "중복된 사용자가 있습니다.\n"
                                message += "센서 재 확인 해 주세요.\n"
                                message += "센서 ID : "+ WifiInfo.device_ssid+ "\n"
                                message += "대표번호 : 070-0000-0000"
                                val dialog = CustomAlertDialog(
                                    this@MotionRegisterActivity, false, "",
                                    message
                                )
                                dialog.show()
                                dialog.setNegativeListener(null)
                                dialog.setPositiveListener(object : View.OnClickListener {
                                    override fun onClick(view: View?) {
                                        dialog.dismiss()
                                    }
                                })

                            } else {
                                val dialog = CustomAlertDialog(
                                    this@MotionRegisterActivity, false, "",
                                    "서버와 통신할 수 없습니다.\n인터넷 연결을 확인하시고 다시 시도하세요."
                                )
                                dialog.show()
                                dialog.setNegativeListener(null)
                                dialog.setPositiveListener(object : View.OnClickListener {
                                    override fun onClick(view: View?) {
                                        dialog.dismiss()
                                    }
                                })
                            }
                        } else {
                            // Success refreshes the main screen's web view and closes the wizard.
                            MainActivity.getInstance()?.reloadWebView()
                            finish()
                        }
                    } else {
                        // For non-2xx replies other than 401, ErrorMsg builds the message from the
                        // code and the error body, using an empty string when there is no body.
                        message = ErrorMsg.toString(response.code(), response.errorBody()?.string() ?: "")
                        val dialog = CustomAlertDialog(
                            this@MotionRegisterActivity, false, "",
                            message
                        )
                        dialog.show()
                        dialog.setNegativeListener(null)
                        dialog.setPositiveListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                dialog.dismiss()
                            }
                        })
                    }
                }
            })

    }
}
