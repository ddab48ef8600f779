/*
 * Drives a five-step gas shutoff device registration wizard. The counter mPage advances on each
 * Next tap, which swaps the progress image and shows the matching one of four pages in a pager
 * that cannot be swiped. Before leaving step 2, the phone's current Wi-Fi name must start with a
 * fixed prefix, and that name is stored in WifiInfo as the device id. Step 4 tells the fourth page
 * to send, and step 5 posts the stored id with UserInfo's token to IoTService; on success it saves
 * a waiting flag and closes. On Android O and later, location permission and GPS are checked at
 * creation, because the dialog text ties Wi-Fi info to location.
 */
package com.valdafen.bipf.ui.device

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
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
import com.valdafen.bipf.data.ModelPostGasbreaker
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.data.WifiInfo
import com.valdafen.bipf.net.ErrorMsg
import com.valdafen.bipf.net.IoTService
import com.valdafen.bipf.net.IoTServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("DEPRECATION")
class GasLockRegisterActivity : AppCompatActivity() {

    /**
     * Set when location permission is granted. Below Android O it is set unconditionally, since no
     * runtime request is made there.
     */
    private var mGrantedPermissionLocation : Boolean = false
    /**
     * Loading dialog created by showLoading and dismissed by hideLoading. Each time one is shown,
     * a new instance replaces the old reference.
     */
    private var mProgressDialog: AppCompatDialog? = null
    private val service : IoTService = IoTServiceFactory.get()
    /**
     * Current wizard step, from 1 to 5. For steps 1 to 4 the pager item index is mPage minus 1.
     * Step 5 has no page of its own and only triggers the server post.
     */
    private var mPage = 1

    @Suppress("NAME_SHADOWING")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gas_lock_register)

        findViewById<ImageButton>(R.id.buttonPrev).setOnClickListener {
            finish()
        }
        findViewById<ImageButton>(R.id.imageButtonGuide).setOnClickListener {
            val intent = Intent(this, GasLockGuideActivity::class.java)
            startActivity(intent)
        }
        findViewById<Button>(R.id.buttonNext).setOnClickListener {
            // This check runs before the increment, so it applies when leaving step 2. A failed
            // check returns early and leaves mPage at 2.
            if(mPage == 2){
                val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo
                // The SSID is commonly reported wrapped in double quotes, so quotes are stripped:
                // a quoted ABC_1 becomes ABC_1. A null SSID becomes empty and then fails the
                // prefix test.
                val SSID = (wifiInfo.ssid ?: "").replace("\"" , "")
                if (!SSID.startsWith("SAFETEC_")) {
                    val dialog = CustomAlertDialog(this, false,"","가스차단기와 연결되어 있지 않습니다.\nWIFI 설정에서 가스차단기와 연결하세요.\n - 현재 연결된 WIFI : $SSID")
                    dialog.show()
                    dialog.setNegativeListener(null)
                    dialog.setPositiveListener { dialog.dismiss() }
                    return@setOnClickListener
                }
                // Stored globally because step 5 sends it to the server and the 409 dialog
                // displays it.
                WifiInfo.device_ssid = SSID
            }

            // Capped at 5, so once step 5 is reached, each further tap re-enters case 5 and posts
            // again.
            if(mPage < 5){
                mPage++
            }
            when(mPage){
                2->{
                    findViewById<ImageView>(R.id.imageViewPage).setImageResource(R.drawable.img_process_02)
                    findViewById<NonSwipeViewPager>(R.id.viewPager).setCurrentItem(1, true)
                }
                3->{
                    findViewById<ImageView>(R.id.imageViewPage).setImageResource(R.drawable.img_process_03)
                    findViewById<NonSwipeViewPager>(R.id.viewPager).setCurrentItem(2, true)
                    // On arrival at step 3 the caption changes and Next is disabled. It stays
                    // disabled until page 3 re-enables it through setEnabledButtonNext.
                    val button = findViewById<Button>(R.id.buttonNext)
                    button.text = "확인"
                    setEnabledButtonNext(false)
                }
                4->{
                    findViewById<ImageView>(R.id.imageViewPage).setImageResource(R.drawable.img_process_04)
                    findViewById<NonSwipeViewPager>(R.id.viewPager).setCurrentItem(3, true)
                    setEnabledButtonNext(false)
                    // The fourth page is fetched from the adapter by position, so send() runs on
                    // the instance the adapter holds. The cast relies on the add order further
                    // down.
                    val adapter = findViewById<NonSwipeViewPager>(R.id.viewPager).adapter as GasLockRegisterPageAdapter
                    val page = adapter.getItem(3) as GasLockRegisterPage4Fragment
                    page.send()
                }
                5->{
                    // The loading dialog stays up until one of the two callbacks hides it.
                    this.showLoading(this)
                    service.postGasbreaker(
                        UserInfo.authToken,
                        "가스차단기",
                        WifiInfo.device_ssid).enqueue(object : Callback<ModelPostGasbreaker> {
                        override fun onFailure(call: Call<ModelPostGasbreaker>, t: Throwable) {
                            hideLoading()
                            val dialog = CustomAlertDialog(
                                this@GasLockRegisterActivity,
                                false,
                                "",
                                ErrorMsg.MSG_ERROR_NETWORK_ERROR
                            )
                            dialog.show()
                            dialog.setNegativeListener(null)
                            dialog.setPositiveListener { dialog.dismiss() }
                        }

                        override fun onResponse(
                            call: Call<ModelPostGasbreaker>,
                            response: Response<ModelPostGasbreaker>
                        ) {
                            hideLoading()
                            // A 401 ends the app through MainActivity, if an instance exists,
                            // instead of showing a dialog.
                            if(response.code()==401) {
                                MainActivity.getInstance()?.finishApp()
                                return
                            }
                            if (response.isSuccessful) {
                                // The body is asserted non-null on HTTP success. Its own
                                // status_code then decides the outcome, separately from the HTTP
                                // code.
                                val body = response.body()!!
                                if (body.status_code in 200..299) {
                                    // The flag goes into the bipf preferences. commit writes
                                    // synchronously, so the flag is saved before the web view
                                    // reloads and this activity finishes.
                                    val prefWebView: SharedPreferences = getSharedPreferences("bipf",  MODE_PRIVATE)
                                    val editor = prefWebView.edit()
                                    editor.putBoolean("gasregwaiting", true)
                                    editor.commit()

                                    MainActivity.getInstance()?.reloadWebView()
                                    finish()
                                }
                                else if (body.status_code == 409){
                                    val dialog = CustomAlertDialog(
                                        this@GasLockRegisterActivity,
                                        false,
                                        "",
                                        "중복된 사용자가 있습니다.\n센서 재 확인 해 주세요.\n센서 ID : ${WifiInfo.device_ssid}\n대표번호 : 070-0000-0000"
                                    )
                                    dialog.show()
                                    dialog.setNegativeListener(null)
                                    dialog.setPositiveListener { dialog.dismiss() }
                                }
                                else {
                                    val dialog = CustomAlertDialog(
                                        this@GasLockRegisterActivity,
                                        false,
                                        "",
                                        "서버와 통신할 수 없습니다.\n인터넷 연결을 확인하시고 다시 시도하세요."
                                    )
                                    dialog.show()
                                    dialog.setNegativeListener(null)
                                    dialog.setPositiveListener { dialog.dismiss() }
                                }
                            } else {
                                // HTTP error codes other than 401 are turned into text by ErrorMsg
                                // from the code and the raw error body. When there is no error
                                // body, empty text is passed.
                                val dialog = CustomAlertDialog(
                                    this@GasLockRegisterActivity,
                                    false,
                                    "",
                                    ErrorMsg.toString(
                                        response.code(),
                                        response.errorBody()?.string() ?: ""
                                    )
                                )
                                dialog.show()
                                dialog.setNegativeListener(null)
                                dialog.setPositiveListener { dialog.dismiss() }
                            }
                        }
                    })
                }
            }
        }
        // Pages are added in order, so adapter positions 0 to 3 match the setCurrentItem indices
        // and the getItem(3) cast in step 4.
        val adapter = GasLockRegisterPageAdapter(supportFragmentManager)
        adapter.addFragment(GasLockRegisterPage1Fragment(), "")
        adapter.addFragment(GasLockRegisterPage2Fragment(), "")
        adapter.addFragment(GasLockRegisterPage3Fragment(), "")
        adapter.addFragment(GasLockRegisterPage4Fragment(), "")
        findViewById<NonSwipeViewPager>(R.id.viewPager).adapter = adapter
        // Swiping is off, so pages change only through the Next button and the step checks it
        // applies.
        findViewById<NonSwipeViewPager>(R.id.viewPager).setPagingEnabled(false)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Denial closes the wizard. The rationale callback continues the request without extra
            // explanation, and errors are ignored.
            Dexter.withActivity(this)
                .withPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        mGrantedPermissionLocation = true
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permission: PermissionRequest,
                        token: PermissionToken?
                    ) {
                        token?.continuePermissionRequest()
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse) {
                        finish()
                    }
                }).withErrorListener(object : PermissionRequestErrorListener {
                    override fun onError(error: DexterError?) {

                    }
                }).check()

            // GPS is checked right after the permission request starts, not after its result. The
            // dialog's positive button opens the system location settings.
            if (!checkGpsStatus()) {
                val dialog = CustomAlertDialog(
                    this@GasLockRegisterActivity,
                    false,
                    "",
                    "WIFI 정보를 얻기 위해서는 위치 정보 활성화가 필요합니다."
                )
                dialog.show()
                dialog.setNegativeListener(null)
                dialog.setPositiveListener {
                    dialog.dismiss()
                    val gpsIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(gpsIntent)
                }
            }
        }
        else {
            mGrantedPermissionLocation = true
        }
    }
    /**
     * Returns true only when the GPS provider is enabled; other location providers are not
     * considered.
     */
    fun checkGpsStatus():Boolean {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }
    /**
     * Background color and enabled state change together: blue means clickable, grey means
     * disabled.
     */
    fun setEnabledButtonNext(value: Boolean){
        if(value) {
            findViewById<Button>(R.id.buttonNext).setBackgroundColor(Color.rgb(0, 198, 255))
            findViewById<Button>(R.id.buttonNext).isEnabled = true
        }
        else {
            findViewById<Button>(R.id.buttonNext).setBackgroundColor(Color.rgb(204, 204, 204))
            findViewById<Button>(R.id.buttonNext).isEnabled = false
        }
    }

    /**
     * Returns early when the activity is finishing or a dialog is already showing, so repeated
     * calls do not stack dialogs.
     */
    fun showLoading(activity: Activity) {
        if (activity.isFinishing) {
            return
        }
        if (mProgressDialog != null && mProgressDialog!!.isShowing) {
            return
        }
        mProgressDialog = AppCompatDialog(activity)
        // Non-cancelable, so back presses cannot dismiss it. The transparent window background
        // leaves only the loading layout visible.
        mProgressDialog?.setCancelable(false)
        mProgressDialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mProgressDialog?.setContentView(R.layout.progress_loading)
        mProgressDialog?.show()

        // The background of imageview_frame_loading must be an AnimationDrawable, or the cast throws.
        // start() is posted so it runs after the view is attached.
        val imageViewFrameLoading = mProgressDialog?.findViewById<ImageView>(R.id.imageview_frame_loading)
        val frameAnimation = imageViewFrameLoading?.background as AnimationDrawable
        imageViewFrameLoading.post(Runnable { frameAnimation.start() })

    }
    /**
     * Does nothing when no dialog exists or it is already hidden.
     */
    fun hideLoading() {
        if (mProgressDialog != null && mProgressDialog!!.isShowing) {
            mProgressDialog?.dismiss()
        }
    }

    /**
     * Returns the wizard to step 1. It jumps to page 0 without animation, re-enables Next, and
     * clears the shared WifiInfo.
     */
    fun init(){
        mPage = 1
        findViewById<NonSwipeViewPager>(R.id.viewPager).setCurrentItem(0, false)
        setEnabledButtonNext(true)
        WifiInfo.clear()
    }
}
