/*
 * Runs the noise-sensor registration wizard, in which the Next button advances a page counter from
 * 1 to 5. The first four steps show the four fragments in a ViewPager, and step 5 posts the
 * registration to the server. Leaving page 2 requires the phone to be on a Wi-Fi network whose
 * SSID starts with the checked prefix, and that SSID is kept in WifiInfo. Page 4 has its fragment
 * send data and leaves Next disabled until setEnabledButtonNext(true) is called. Step 5 refuses to
 * run while still on that network and then posts mDeviceID with the user's token. On success it
 * reloads the main web view and closes the screen, and a loading dialog covers the request.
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
import com.valdafen.bipf.data.ModelPostNoiseSensor
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.data.WifiInfo
import com.valdafen.bipf.net.ErrorMsg
import com.valdafen.bipf.net.IoTService
import com.valdafen.bipf.net.IoTServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog

import kotlinx.android.synthetic.main.activity_noise_register.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NoiseRegisterActivity : AppCompatActivity() {

    /**
     * Obtained once when the activity is constructed and used only by registerDevice.
     */
    private val service: IoTService = IoTServiceFactory.get()
    /**
     * Set true when the location permission is granted, or directly on versions below Android O,
     * where no request is made.
     */
    private var mGrantedPermissionLocation : Boolean = false
    /**
     * One-based step number kept between 1 and 5. For steps 1 to 4 the ViewPager index is mPage -
     * 1, and 5 means the registration step rather than a page.
     */
    private var mPage : Int = 1
    /**
     * Stays null until the first showLoading call. It is kept so that hideLoading and repeated
     * showLoading calls act on the same dialog.
     */
    private var mProgressDialog: AppCompatDialog? = null
    /**
     * Posted as-is in registerDevice; page 4 sets it from the sensor's reply.
     */
    var mDeviceID : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_noise_register)
        
        // Closes the whole wizard from any page; there is no stepping back one page.
        buttonPrev.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v : View?) {
                finish()
            }
        })

        imageButtonGuide.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?) {
                val intent = Intent(this@NoiseRegisterActivity, GasLockGuideActivity::class.java)
                startActivity(intent)
            }
        })

        // Each validation runs before mPage is incremented, so a failed check returns with the
        // page unchanged and the user stays where they are.
        buttonNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Leaving page 2 requires the phone to be joined to the sensor's own Wi-Fi access
                // point.
                if(mPage == 2) {       //AP 연결 확인
                    val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    var connectionInfo = wifiManager.connectionInfo
                    val ssid = connectionInfo.ssid?:""
                    // WifiManager reports UTF-8 SSIDs wrapped in double quotes, so they are
                    // stripped before the prefix test. For example, "\"PVO_AN_1\"" becomes
                    // PVO_AN_1.
                    var trimSsid = ssid.replace("\"","")
                    if(false == trimSsid.startsWith("PVO_AN_")){
                        val dialog = CustomAlertDialog(this@NoiseRegisterActivity, false, "",
                            "층간소음 센서와 연결되어 있지 않습니다.\n" +
                                    "WIFI 설정에서 층간소음 센서와 연결하세요.\n" +
                                    " - 현재 연결된 WIFI : $trimSsid" )
                        dialog.show()
                        dialog.setNegativeListener(null)
                        dialog.setPositiveListener(View.OnClickListener {
                            dialog.dismiss()
                        })
                        return
                    }
                    // Kept so that the 409 duplicate dialog in registerDevice can show which
                    // sensor was used.
                    WifiInfo.device_ssid = trimSsid
                }

                // The cap holds mPage at 5, so every later tap re-enters the registration branch.
                // A failed or refused registration can therefore be retried with Next.
                if( mPage < 5)
                    mPage++

                when( mPage )
                {
                    2 -> {
                        imageViewPage.setImageResource(R.drawable.img_process_02)
                        viewPager.setCurrentItem(1, true)
                    }

                    3 -> {
                        imageViewPage.setImageResource(R.drawable.img_process_03)
                        viewPager.setCurrentItem(2, true)
                        // From page 3 on, the button label changes to a confirmation and the
                        // button starts disabled, so the user cannot move on until something
                        // re-enables it.
                        buttonNext.setText("확인")
                        setEnabledButtonNext(false)
                    }

                    4 -> {     //정보 전송
                        imageViewPage.setImageResource(R.drawable.img_process_04)
                        viewPager.setCurrentItem(3, true)
                        setEnabledButtonNext(false)

                        (((viewPager).adapter as GasLockRegisterPageAdapter).getItem(3) as NoiseRegisterPage4Fragment).send()
                    }

                    5 -> {      //Device 등록
                        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                        var connectionInfo = wifiManager.connectionInfo
                        val ssid = connectionInfo.ssid?:""
                        var trimSsid = ssid.replace("\"","")
                        // This is the reverse of the page 2 check. Registration needs internet
                        // access, so the phone must have left the sensor's access point. Returning
                        // here keeps mPage at 5, so the next tap repeats this check.
                        if(true == trimSsid.startsWith("PVO_AN_")){
                            val dialog = CustomAlertDialog(
                                this@NoiseRegisterActivity, false, "",
                                "층간소음 센서와 연결되어 있습니다.\n" +
                                        "WIFI 설정에서 인터넷이 가능한 공유기를 선택하시고 재시도해주세요."
                            )
                            dialog.show()
                            dialog.setNegativeListener(null)
                            dialog.setPositiveListener(View.OnClickListener {
                                dialog.dismiss()
                            })
                            return
                        }

                        registerDevice()
                    }
                }
            }
        })

        // The order of addFragment calls fixes the indices used by setCurrentItem and getItem(3)
        // in the Next handler.
        val adapter = GasLockRegisterPageAdapter(supportFragmentManager)
        adapter.addFragment(NoiseRegisterPage1Fragment(), "")
        adapter.addFragment(NoiseRegisterPage2Fragment(), "")
        adapter.addFragment(NoiseRegisterPage3Fragment(), "")
        adapter.addFragment(NoiseRegisterPage4Fragment(), "")
        viewPager.adapter = adapter
        // With swiping disabled, the visible page changes only through Next and init, which keeps
        // it in step with mPage.
        viewPager.setPagingEnabled(false)

        //위치 권한 설정
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The permission is asked for only on Android O and above. A denial closes the wizard,
            // and a rationale request simply continues the system prompt.
            Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        mGrantedPermissionLocation = true
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                        finish()
                    }

                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken?) {
                        if(token != null)
                            token.continuePermissionRequest()
                    }
                }).withErrorListener(object : PermissionRequestErrorListener {
                    override fun onError(error: DexterError?) {
                    }
                }).check()

            //GPS 사용 여부
            if(!checkGpsStatus() ){
                val dialog = CustomAlertDialog(this, false, "", "WIFI 정보를 얻기 위해서는 위치 정보 활성화가 필요합니다.")
                dialog.show()
                dialog.setNegativeListener(null)
                dialog.setPositiveListener(View.OnClickListener {
                    dialog.dismiss()
                    val intent = Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS )
                    startActivity(intent)
                })
            }
        }
        else {
            mGrantedPermissionLocation = true
        }
    }

    /**
     * Only the GPS provider is tested; network-based location being on does not count.
     */
    fun checkGpsStatus() : Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return  locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Background colour and enabled state are set together: blue when enabled and grey when
     * disabled.
     */
    fun setEnabledButtonNext( enabled : Boolean ) {
        if(enabled == true) {
            buttonNext.setBackgroundColor( Color.rgb(0, 198, 255))
            buttonNext.isEnabled = true
            return
        }
        buttonNext.setBackgroundColor( Color.rgb(204, 204, 204))
        buttonNext.isEnabled = false
    }

    /**
     * Does nothing if the activity is finishing or a loading dialog is already showing, so
     * repeated calls do not stack dialogs.
     */
    fun showLoading(activity: Activity) {
        if (activity.isFinishing) return
        if (mProgressDialog != null && mProgressDialog!!.isShowing) return
        mProgressDialog = AppCompatDialog(activity)
        mProgressDialog!!.setCancelable(false)
        mProgressDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mProgressDialog!!.setContentView(R.layout.progress_loading)
        mProgressDialog!!.show()

        val progressBar = mProgressDialog!!.findViewById<ImageView>(R.id.imageview_frame_loading)
        // The frame animation is started inside post, so it begins after the dialog's view has
        // been laid out.
        val progressDrawable = progressBar?.background as AnimationDrawable
        progressBar!!.post(
            object : Runnable {
                    override fun run() {
                    progressDrawable.start()
                }
            }
        )
    }

    /**
     * Does nothing when no dialog exists or it is already dismissed.
     */
    fun hideLoading() {
        if (mProgressDialog != null && mProgressDialog!!.isShowing) mProgressDialog!!.dismiss()
    }

    /**
     * Returns the pager to the first page with Next enabled and clears the Wi-Fi details gathered
     * so far.
     */
    fun init() {
        mPage = 1
        viewPager.setCurrentItem(0, false)
        setEnabledButtonNext(true)
        WifiInfo.clear()
    }

    /**
     * Sends the auth token and mDeviceID, then handles the outcomes. A transport failure shows a
     * generic network message. HTTP 401 finishes the app. HTTP 2xx is judged by the status_code in
     * the body, and other HTTP codes show a message built by ErrorMsg.
     */
    private fun registerDevice() {
        showLoading(this)

        service.postNoiseSensor(UserInfo.authToken, mDeviceID).enqueue(object : Callback<ModelPostNoiseSensor> {
            override fun onFailure(call: Call<ModelPostNoiseSensor>, t: Throwable) {
                hideLoading()
                val dialog = CustomAlertDialog(this@NoiseRegisterActivity, false, "", ErrorMsg.MSG_ERROR_NETWORK_ERROR)
                dialog.show()
                dialog.setNegativeListener(null)
                dialog.setPositiveListener(View.OnClickListener {
                    dialog.dismiss()
                })
            }

            override fun onResponse(
                call: Call<ModelPostNoiseSensor>,
                response: Response<ModelPostNoiseSensor>
            ) {
                hideLoading()
                // An unauthorised session shows no dialog here. The app is finished through
                // MainActivity if an instance exists; otherwise the handler just returns.
                if (response.code() == 401) {
                    if (MainActivity.getInstance() != null)
                        MainActivity.getInstance()!!.finishApp()
                    return
                }

                if (response.isSuccessful) {
                    val resData = response.body()!!
                    val status_code = resData.status_code
                    // A successful HTTP reply can still carry a failing status_code in its body.
                    // For example, 409 shows the duplicate-user dialog with the stored SSID, while
                    // 500 or 199 shows the communication error.
                    if (200 > status_code || 299 < status_code) {
                        if(resData.status_code == 409){
                            val dialog = CustomAlertDialog(
                                this@NoiseRegisterActivity,
                                false, "",
                                "중복된 사용자가 있습니다.\n"+
                                        "센서 재 확인 해 주세요.\n"+
                                        "센서 ID : ${WifiInfo.device_ssid}\n"+
                                        "대표번호 : 070-0000-0000"
                            )
                            dialog.show()
                            dialog.setNegativeListener(null)
                            dialog.setPositiveListener(View.OnClickListener {
                                dialog.dismiss()
                            })
                        }else{
                            val dialog = CustomAlertDialog(
                                this@NoiseRegisterActivity,
                                false, "",
                                "서버와 통신할 수 없습니다.\n인터넷 연결을 확인하시고 다시 시도하세요."
                            )
                            dialog.show()
                            dialog.setNegativeListener(null)
                            dialog.setPositiveListener(View.OnClickListener {
                                dialog.dismiss()
                            })
                        }
                    } else {
                        // A body status from 200 to 299 counts as registered: the main web view is
                        // reloaded so it can reflect the new device, and the wizard closes.
                        if (MainActivity.getInstance() != null)
                            MainActivity.getInstance()!!.reloadWebView()
                        finish()
                    }
                } else {
                    // For non-2xx codes other than 401, the error body text is passed with the
                    // code, or an empty string when there is no error body.
                    val msg = ErrorMsg.toString(response.code(), response.errorBody()?.string() ?: "" )

                    val dialog = CustomAlertDialog(this@NoiseRegisterActivity, false, "", msg)
                    dialog.show()
                    dialog.setNegativeListener(null)
                    dialog.setPositiveListener(View.OnClickListener {
                        dialog.dismiss()
                    })
                }
            }
        })
    }
}
