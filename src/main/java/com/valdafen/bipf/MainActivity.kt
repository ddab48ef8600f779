/*
 * Hosts the app's main screen, which is a navigation drawer around a web view kept in
 * WebviewViewModel, plus the native actions that web content and push handling call into. onCreate
 * wires the drawer items and then fetches the member record. Only after a successful reply does it
 * fill the drawer header, register the FCM token, set up or load alarm settings, and replay any
 * push carried in the launch intent. Public methods such as the show* group, startTTS, openMenu
 * and processNotifyData can be reached through getInstance() or the mediator, and they share state
 * through the UserInfo and AlarmInfo singletons. Every IoT service reply with HTTP 401 leads to
 * doLogout, which clears the saved login and replaces this screen with LoginActivity.
 */
package com.valdafen.bipf

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.valdafen.bipf.base.IMainColleague
import com.valdafen.bipf.base.IMainMediator
import com.valdafen.bipf.base.MainMediator
import com.valdafen.bipf.data.AlarmInfo
import com.valdafen.bipf.data.ModelDeleteGasbreaker
import com.valdafen.bipf.data.ModelGasbreaker
import com.valdafen.bipf.data.ModelMember
import com.valdafen.bipf.data.ModelPostTokenFCM
import com.valdafen.bipf.data.ModelPostUserapp
import com.valdafen.bipf.data.ModelUserapp
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.extension.toast
import com.valdafen.bipf.net.IoTService
import com.valdafen.bipf.net.IoTServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog
import com.valdafen.bipf.ui.device.AirRegisterActivity
import com.valdafen.bipf.ui.device.DeviceNickEditInputActivity
import com.valdafen.bipf.ui.device.DeviceUserGasLockActivity
import com.valdafen.bipf.ui.device.DeviceUserMotionActivity
import com.valdafen.bipf.ui.device.GasLockRegisterActivity
import com.valdafen.bipf.ui.device.GasLockUseGuideActivity
import com.valdafen.bipf.ui.device.MotionRegisterActivity
import com.valdafen.bipf.ui.device.MotionUseGuideActivity
import com.valdafen.bipf.ui.device.NoiseRegisterActivity
import com.valdafen.bipf.ui.leftmenu.MenuAISpeakerActivity
import com.valdafen.bipf.ui.leftmenu.MenuAlarmActivity
import com.valdafen.bipf.ui.leftmenu.MenuAppInfoActivity
import com.valdafen.bipf.ui.leftmenu.MenuDeviceActivity
import com.valdafen.bipf.ui.leftmenu.MenuFamilyActivity
import com.valdafen.bipf.ui.leftmenu.MenuServiceInfoActivity
import com.valdafen.bipf.ui.notice.NoticeDetailActivity
import com.valdafen.bipf.ui.signup.LoginActivity
import com.valdafen.bipf.ui.startup.WelcomeActivity
import com.valdafen.bipf.ui.webui.WebviewViewModel

import java.util.HashMap
import java.util.Locale

import kotlin.jvm.JvmStatic

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements IMainColleague so it can register with MainMediator and send commands through it.
 * Implements TextToSpeech.OnInitListener so onInit receives the engine status after the
 * TextToSpeech constructor runs in onCreate.
 */
class MainActivity : AppCompatActivity(), IMainColleague, TextToSpeech.OnInitListener {

    /**
     * This holds the most recently created MainActivity. It is null until the first onCreate runs,
     * and again once that activity is destroyed.
     */
    companion object {
        private var instance: MainActivity? = null

        @JvmStatic
        fun getInstance() : MainActivity? {
            return instance
        }
    }

    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Nullable and created in onCreate. Every use checks it for null, and onDestroy shuts the
     * engine down.
     */
    private var textToSpeech: TextToSpeech? = null
    /**
     * Taken from the application context in onCreate. enableWiFi reads and toggles it.
     */
    private lateinit var wifiManager: WifiManager
    /**
     * A single service from the factory serves every Retrofit call in this activity. Each call
     * passes UserInfo.authToken and treats HTTP 401 as a signal to log out.
     */
    private val service: IoTService = IoTServiceFactory.get()

    /**
     * Activity-scoped ViewModel that holds the web view, the server root URL and the current URL.
     * reloadWebView, clearHistoryWebView, processPush, processNotifyData and onBackPressed all act
     * on it.
     */
    private lateinit var webviewViewModel: WebviewViewModel

    /**
     * Order matters here. instance and the mediator registration are set before any async callback
     * can need them, and the push extras are copied into service_push and type_message at the very
     * end. Retrofit on Android delivers enqueue callbacks on the main thread after onCreate
     * returns, so the member callback reads those fields only after they are set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Using the application context keeps the WifiManager from being tied to this activity's
        // lifetime.
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        instance = this

        // Registers this activity with the shared MainMediator, which processNotifyData later uses
        // through mMediator.sendCommand.
        mMediator.registerActivity(this)

        // ViewModelProviders.of(this) scopes the ViewModel to this activity. A recreated activity
        // after a configuration change therefore gets the same instance and the same web view.
        webviewViewModel = ViewModelProviders.of(this).get(WebviewViewModel::class.java)

        // Passing this as the second argument makes onInit the init listener. Speech only works
        // after onInit reports success and the Korean locale is set.
        textToSpeech = TextToSpeech(this, this)
        // Each callback is a no-op, so utterance start, finish and error are not acted on.
        // startTTS tags every utterance with the same id.
        textToSpeech!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onDone(p0: String?) {

            }
            override fun onError(p0: String?) {

            }

            override fun onStart(p0: String?) {

            }
        })

        val navView = findViewById<NavigationView>(R.id.nav_view)
        // Header 0 holds the service type, member type, phone and address views that the getMember
        // callback fills.
        val headerView = navView.getHeaderView(0)

        // Blanked so that no stale text shows before getMember replies. The success branch of that
        // call writes the real values.
        headerView.findViewById<TextView>(R.id.textViewServiceType).text = ""
        headerView.findViewById<TextView>(R.id.textViewMemberType).text = ""
        headerView.findViewById<TextView>(R.id.textViewAddress).text = ""

        // Opens the family menu only when UserInfo.type_member equals the same fixed label checked
        // in the getMember callback. performClick reuses the drawer item's listener, so the drawer
        // closes the same way.
        headerView.findViewById<TextView>(R.id.textViewMemberType).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (UserInfo.type_member == "1 우리집 대표 사용자") {
                    findViewById<TextView>(R.id.textViewMenuFamily).performClick()
                }
            }
        })

        // Each drawer item closes the drawer before starting its screen, so the drawer is shut
        // when the user comes back.
        findViewById<TextView>(R.id.textViewMenuFamily).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
                startActivity(Intent(this@MainActivity,MenuFamilyActivity::class.java))
            }
        })

        findViewById<TextView>(R.id.textViewMenuDevice).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
                startActivity(Intent(this@MainActivity,MenuDeviceActivity::class.java))
            }
        })

        // Opens the guide page in an external viewer through ACTION_VIEW, not in the in-app web
        // view.
        findViewById<TextView>(R.id.textViewMenuDeviceGuide).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://device-guide.example/static/userapp/device_manual/guide.html"))
                startActivity(intent)
            }
        })

        findViewById<TextView>(R.id.textViewMenuAlarm).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
                startActivity(Intent(this@MainActivity,MenuAlarmActivity::class.java))
            }
        })

        findViewById<TextView>(R.id.textViewMenuServiceInfo).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
                startActivity(Intent(this@MainActivity,MenuServiceInfoActivity::class.java))
            }
        })

        findViewById<TextView>(R.id.textViewMenuAppInfo).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
                startActivity(Intent(this@MainActivity,MenuAppInfoActivity::class.java))
            }
        })

        findViewById<TextView>(R.id.textViewMenuAISpeaker).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
                startActivity(Intent(this@MainActivity,MenuAISpeakerActivity::class.java))
            }
        })

        // Logout is confirmed first. Only the positive button calls doLogout, which also finishes
        // this activity.
        findViewById<TextView>(R.id.textViewMenuLogout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)

                val dialog = CustomAlertDialog(this@MainActivity, false, "", "로그아웃하시겠습니까?")
                dialog.show()
                dialog.setNegativeListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                    }
                })
                dialog.setPositiveListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                        doLogout()
                    }
                })
            }
        })

        // Fetches the member profile with the saved auth token. If the server cannot be reached, a
        // dialog appears whose only button calls finishAffinity and closes this task's activities.
        service.getMember(UserInfo.authToken).enqueue(object : Callback<ModelMember> {
            override fun onFailure(call: Call<ModelMember>, t: Throwable) {
                val dialog = CustomAlertDialog(this@MainActivity, false, "", "인터넷 연결을 확인할 수 없습니다.\n인터넷 연결을 확인하시고 다시 실행해 주세요.")
                dialog.show()
                dialog.setPositiveListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                        finishAffinity()
                    }
                })
            }

            override fun onResponse(call: Call<ModelMember>, response: Response<ModelMember>) {
                // This is checked before isSuccessful, so an expired token always goes to login
                // whatever the body holds.
                if (response.code() == 401){
                    doLogout()
                    return
                }

                if (response.isSuccessful == true){
                    if (response.body() != null) {
                        val member = response.body()!!

                        // Copies the profile into the UserInfo singleton so other screens can read
                        // it. A null email is stored as an empty string.
                        UserInfo.address = member.address
                        UserInfo.type_service = member.type_service
                        UserInfo.type_member = member.type_member
                        UserInfo.email = member.email ?: ""

                        val navView = findViewById<NavigationView>(R.id.nav_view)
                        val headerView = navView.getHeaderView(0)
                        // Any value other than the premium label falls into the standard-tier
                        // branch for both text and icon, and so does a null value.
                        if (UserInfo.type_service == "프리미엄") {
                            headerView.findViewById<TextView>(R.id.textViewServiceType).text = "프리미엄"
                            headerView.findViewById<ImageView>(R.id.imageViewServiceType).setImageResource(R.drawable.img_member_01_s)
                        } else {
                            headerView.findViewById<TextView>(R.id.textViewServiceType).text = "보급형"
                            headerView.findViewById<ImageView>(R.id.imageViewServiceType).setImageResource(R.drawable.img_member_02_s)
                        }
                        // The phone number comes from UserInfo, not from this response, so it
                        // shows whatever was stored there before this call.
                        headerView.findViewById<TextView>(R.id.textViewPhone).text = UserInfo.phone
                        if (UserInfo.type_member == "1 우리집 대표 사용자") {
                            headerView.findViewById<TextView>(R.id.textViewMemberType).text = "+가족사용자 추가"
                        } else {
                            headerView.findViewById<TextView>(R.id.textViewMemberType).text = "가족사용자"
                        }
                        headerView.findViewById<TextView>(R.id.textViewAddress).text = UserInfo.address

                        // FCM registration runs only after the profile loads, so the token is
                        // posted while the auth token is known to be accepted.
                        registerFCM()

                        //알람 설정 초기화 및 서버 전송 (최초 실행 시에만 동작)
                        val sharedPreferences = getSharedPreferences("bipf", Context.MODE_PRIVATE)
                        // A default of false means a missing key counts as first run. The flag is
                        // committed before the dialog shows, so the prompt appears at most once
                        // even if the user leaves without choosing. doLogout does not clear this
                        // key, so a later login does not prompt again.
                        val firstRun = sharedPreferences.getBoolean("firstRunPushAlarm", false)
                        if (firstRun == false) {
                            val editor = sharedPreferences.edit()
                            editor.putBoolean("firstRunPushAlarm", true)
                            editor.commit()

                            // Either button posts the full alarm settings to the server. Disallow
                            // keeps only sound and TTS on, while allow turns everything on.
                            val dialog = CustomAlertDialog(this@MainActivity, false, "IoT 스마트홈에서\n알림을 보내고자 합니다.", "'경고, 사운드 및 아이콘 배지가\n알림에 포함될 수 있습니다.\n설정에서 이를 구성할 수 있습니다.")
                            dialog.show()
                            dialog.setNegativeListener(object : View.OnClickListener{
                                override fun onClick(v: View?) {
                                    dialog.dismiss()
                                    saveAlarmInfoDisagree()
                                }
                            })
                            dialog.setPositiveListener(object : View.OnClickListener{
                                override fun onClick(v: View?) {
                                    dialog.dismiss()
                                    saveAlarmInfoAgree()
                                }
                            })
                            dialog.setNegativeCaption("허용 안함")
                            dialog.setPositiveCaption("허용")
                        }
                        else {
                            // On later runs the server's saved alarm settings replace AlarmInfo
                            // instead of a prompt.
                            loadAlarmInfo()
                        }

                        // A push that launched the activity is replayed here. The web view first
                        // reloads its root, then after 2000 ms on the main looper processPush
                        // navigates. Both fields are then cleared so the push is handled only
                        // once.
                        if (service_push != null && type_message != null){
                            Log.d("push", "MainActivity onCreate: ${service_push}, ${type_message}")
                            reloadWebView()

                            val handler = Handler()
                            handler.postDelayed(object : Runnable{
                                override fun run() {
                                    processPush(service_push!!, type_message!!)
                                    service_push = null
                                    type_message = null
                                }
                            }, 2000)
                        }
                    }
                    else {

                    }
                }
                else {
                    if (response.code() == 401){
                        doLogout()
                    }
                }
            }
        })

        // Both extras must be non-null for the replay in the member callback. A launch carrying
        // only one of them replays nothing.
        service_push = intent.getStringExtra("service")
        type_message = intent.getStringExtra("type_message")
    }

    /**
     * Pending push from the launch intent. It is set at the end of onCreate and cleared after the
     * delayed processPush runs.
     */
    var service_push: String? = null
    var type_message: String? = null

    /**
     * Receives intents delivered to the already running activity. Unlike the launch path in
     * onCreate, the push is handled at once, without a reload or delay.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent != null){
            val service = intent.getStringExtra("service")
            val type_message = intent.getStringExtra("type_message")
            if (service != null && type_message != null){
                Log.d("push", "MainActivity onNewIntent: ${service}, ${type_message}")
                processPush(service, type_message)
            }
        }
    }

    /**
     * Turns a push's service code and message type into a web route. Only service "9" sets a URL,
     * and every other pair leaves url empty so nothing loads. Example: ("9", any type) loads
     * serverURL + "#/parkingfire/alarm/1".
     */
    fun processPush(service: String, type_message: String){
        Log.d("push", "MainActivity - processPush: ${service}, ${type_message}")
        var url = ""
        when (service){
            "1" -> {

            }
            "2" -> {

            }
            "3" -> {

            }
            "4" -> {
                when (type_message){
                    "1" -> {

                    }
                    "2" -> {

                    }
                    "3" -> {

                    }
                    "4" -> {

                    }
                }
            }
            "5" -> {

            }
            "6" -> {
                when (type_message){
                    "1" -> {

                    }
                    "2" -> {

                    }
                    "3" -> {

                    }
                    "4" -> {

                    }
                }
            }
            "7" -> {

            }
            "8" -> {

            }
            // 주차 알림 페이지로 이동
            "9" -> {
                url = "${webviewViewModel.serverURL}#/parkingfire/alarm/1"
            }
        }

        // post queues the load on the web view's UI thread, so this method can be called from the
        // delayed handler or from another thread.
        if (url.length > 0) {
            webviewViewModel.webview.post(object : Runnable{
                override fun run() {
                    webviewViewModel.loadUrl(url)
                }
            })
        }
    }

    /**
     * Handles the first-run disallow choice. Sound and TTS stay on, the other eight categories go
     * off, and the whole set is sent through AlarmInfo.getParams(). Only a 401 reply has an
     * effect; other results and failures leave the local values as set.
     */
    fun saveAlarmInfoDisagree(){
        AlarmInfo.enabled_sound = true
        AlarmInfo.enabled_push = false
        AlarmInfo.enabled_gasbreaker = false
        AlarmInfo.enabled_notice = false
        AlarmInfo.enabled_air_quality = false
        AlarmInfo.enabled_air_quality_bad = false
        AlarmInfo.enabled_floor_noise = false
        AlarmInfo.enabled_motion_sensor = false
        AlarmInfo.enabled_parking_guide = false
        AlarmInfo.enabled_tts = true

        service.postUserapp(UserInfo.authToken, AlarmInfo.getParams()).enqueue(object : Callback<ModelPostUserapp> {
            override fun onResponse(call: Call<ModelPostUserapp>, response: Response<ModelPostUserapp>) {
                if (response.code() == 401){
                    doLogout()
                    return
                }

                if (response.isSuccessful() == true){

                }
                else {

                }
            }

            override fun onFailure(call: Call<ModelPostUserapp>, t: Throwable) {
            }
        })
    }

    /**
     * Handles the first-run allow choice. All ten flags are set to true and posted the same way as
     * in saveAlarmInfoDisagree.
     */
    fun saveAlarmInfoAgree(){
        AlarmInfo.enabled_sound = true
        AlarmInfo.enabled_push = true
        AlarmInfo.enabled_gasbreaker = true
        AlarmInfo.enabled_notice = true
        AlarmInfo.enabled_air_quality = true
        AlarmInfo.enabled_air_quality_bad = true
        AlarmInfo.enabled_floor_noise = true
        AlarmInfo.enabled_motion_sensor = true
        AlarmInfo.enabled_parking_guide = true
        AlarmInfo.enabled_tts = true

        service.postUserapp(UserInfo.authToken, AlarmInfo.getParams()).enqueue(object : Callback<ModelPostUserapp> {
            override fun onResponse(call: Call<ModelPostUserapp>, response: Response<ModelPostUserapp>) {
                if (response.code() == 401){
                    doLogout()
                    return
                }

                if (response.isSuccessful() == true){

                }
                else {

                }
            }

            override fun onFailure(call: Call<ModelPostUserapp>, t: Throwable) {
            }
        })
    }

    /**
     * Replaces AlarmInfo through AlarmInfo.set only on a successful, non-empty reply. Otherwise
     * the in-memory values stay as they were.
     */
    fun loadAlarmInfo(){
        service.getUserapp(UserInfo.authToken).enqueue(object : Callback<ModelUserapp> {
            override fun onResponse(call: Call<ModelUserapp>, response: Response<ModelUserapp>) {
                if (response.code() == 401){
                    doLogout()
                    return
                }

                if (response.isSuccessful() == true && response.body() != null){
                    val userapp = response.body()!!
                    AlarmInfo.set(userapp)
                }
                else {

                }
            }

            override fun onFailure(call: Call<ModelUserapp>, t: Throwable) {
            }
        })
    }

    /**
     * Falls back to the default up handling when the navigation controller cannot go up.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * shutdown releases the speech engine. The identity check stops a newer MainActivity, created
     * before this one is destroyed, from being cleared out of instance.
     */
    override fun onDestroy(){
        if (textToSpeech != null){
            textToSpeech!!.shutdown()
        }
        if (instance === this) {
            instance = null
        }

        super.onDestroy()
    }

    /**
     * Back first closes an open drawer, then steps back through web history, and only at the web
     * root asks whether to quit. Confirming calls finishAffinity.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.LEFT) == true) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.LEFT)
        }
        else {
            if (webviewViewModel.canGoBack() == true) {
                webviewViewModel.goBack()
            }
            else {
                val dialog = CustomAlertDialog(this, false, "", "앱을 종료하시겠습니까?")
                dialog.show()
                dialog.setNegativeListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                    }
                })
                dialog.setPositiveListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                        finishAffinity()
                    }
                })
            }
        }
    }

    /**
     * If the engine starts but Korean is missing or unsupported, only a toast is shown.
     * textToSpeech stays set, so startTTS still calls speak.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS){
            if (textToSpeech != null) {
                val result = textToSpeech!!.setLanguage(Locale.KOREAN)
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    toast("지원하지 않는 언어입니다.")
                }
            }
        }
        else {
            toast("TTS 작업에 실패하였습니다.")
        }
    }

    /**
     * The drawer change is wrapped in runOnUiThread so it works when called from a background
     * thread.
     */
    fun openMenu() {
        runOnUiThread(object : Runnable{
            override fun run() {
                findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.LEFT)
            }
        })

        Log.d("ARTG", "메뉴를 열어주세요")
    }

    private fun startDeviceUserGasLockActivity(){
        val intent = Intent(this, DeviceUserGasLockActivity::class.java)
        startActivity(intent)
    }

    /**
     * Started for result with request code 0, the same code the Wi-Fi settings panel uses.
     */
    private fun startDeviceNickEditInputActivity(){
        val intent = Intent(this, DeviceNickEditInputActivity::class.java)
        startActivityForResult(intent, 0)
    }

    /**
     * Public show* wrappers like this one are the entry points for other code, and each forwards
     * to a private starter.
     */
    fun showGaslockUser(){
        startDeviceUserGasLockActivity()
    }

    /**
     * Clears the cached gas breaker before fetching, so a failed request leaves it null. On
     * success the body is cached in UserInfo and only then does the nickname editor open.
     */
    fun showGaslockNick(){
        val call = service.getGasbreaker(UserInfo.authToken)
        UserInfo.modelGasbreaker = null
        call.enqueue(object : Callback<ModelGasbreaker> {
            override fun onResponse(call: Call<ModelGasbreaker>, response: Response<ModelGasbreaker>) {
                if (response.code() == 401){
                    doLogout()
                    return
                }

                if (response.isSuccessful() == true){
                    UserInfo.modelGasbreaker = response.body()!!

                    startDeviceNickEditInputActivity()
                }
                else {

                }
            }

            override fun onFailure(call: Call<ModelGasbreaker>, t: Throwable) {
            }
        })
    }

    /**
     * Does nothing if Wi-Fi is already on. On Android 10 (Q) and later, apps cannot switch Wi-Fi
     * on directly, so the system panel opens instead; older versions set it directly. Any
     * exception is swallowed so the registration screen still starts.
     */
    fun enableWiFi () {
        try
        {
            if (!wifiManager.isWifiEnabled) {
                if (isMinVersionQ()) {
                    enableWiFiAndroidQ()
                } else {
                    enableWiFiLegacy()
                }
            }
        }
        catch (e: Exception)
        {

        }

    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun enableWiFiAndroidQ () {
        startWiFiSettings()
    }

    /**
     * setWifiEnabled is deprecated from Q onward. This path only runs below Q because enableWiFi
     * checks isMinVersionQ first.
     */
    @SuppressWarnings("deprecation")
    private fun enableWiFiLegacy () {
        wifiManager.isWifiEnabled = true
    }

    private fun isMinVersionQ(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun startWiFiSettings () {
        // Settings.Panel.ACTION_WIFI shows the system Wi-Fi panel on top of the app.
        startActivityForResult(Intent(Settings.Panel.ACTION_WIFI), 0);
    }

    private fun startGasLockRegisterActivity(){
        // Wi-Fi is requested before registration. On Q and later the panel and the register screen
        // are started one right after the other.
        enableWiFi()
        val intent = Intent(this, GasLockRegisterActivity::class.java)
        startActivity(intent)
    }

    private fun startMenuAlarmActivity(){
        val intent = Intent(this, MenuAlarmActivity::class.java)
        startActivity(intent)
    }

    fun showGaslockNet(){
        startGasLockRegisterActivity()
    }

    /**
     * Deletion needs confirmation, then both HTTP success and a body status_code in 200..299; for
     * example, 204 passes and 400 does not. Only then is the cached breaker dropped. The web
     * history is cleared before the root reloads, so back cannot return to the removed device's
     * page.
     */
    fun showGaslockDel(){
        val dialog = CustomAlertDialog(this, false, "", "기기를 삭제하시겠습니까?")
        dialog.show()
        dialog.setNegativeListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        dialog.setPositiveListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                service.deleteGasbreaker(UserInfo.authToken).enqueue(object : Callback<ModelDeleteGasbreaker> {
                    override fun onResponse(call: Call<ModelDeleteGasbreaker>, response: Response<ModelDeleteGasbreaker>) {
                        if (response.code() == 401){
                            doLogout()
                            return
                        }

                        if (response.isSuccessful() == true){
                            val model = response.body()!!
                            if (200 <= model.status_code && model.status_code <= 299){
                                UserInfo.modelGasbreaker = null

                                this@MainActivity.toast("가스차단기가 삭제되었습니다.")
                                clearHistoryWebView()
                                reloadWebView()
                            }
                            else {

                            }
                        }
                        else {

                        }
                    }

                    override fun onFailure(call: Call<ModelDeleteGasbreaker>, t: Throwable) {
                    }
                })
            }
        })
    }

    fun showGaslockAdd(){
        startGasLockRegisterActivity()
    }

    fun showAlarm(){
        startMenuAlarmActivity()
    }

    /**
     * Dashes are stripped, so "02-123-4567" becomes tel:021234567. ACTION_DIAL only opens the
     * dialer with the number filled in and does not place the call.
     */
    fun callphone(phone: String) {
        val phone = phone.replace("-", "")

        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:" + phone)
        startActivity(intent)
    }

    fun showGasLockUseGuideActivity(){
        val intent = Intent(this, GasLockUseGuideActivity::class.java)
        startActivity(intent)
    }

    /**
     * Motion, air and noise registration follow the same pattern as gas: request Wi-Fi first, then
     * open the register screen.
     */
    private fun startMotionRegisterActivity(){
        enableWiFi()
        val intent = Intent(this, MotionRegisterActivity::class.java)
        startActivity(intent)
    }

    private fun startAirRegisterActivity(){
        enableWiFi()
        val intent = Intent(this, AirRegisterActivity::class.java)
        startActivity(intent)
    }

    private fun startNoiseRegisterActivity(){
        enableWiFi()
        val intent = Intent(this, NoiseRegisterActivity::class.java)
        startActivity(intent)
    }

    private fun startDeviceUserMotionActivity(){
        val intent = Intent(this, DeviceUserMotionActivity::class.java)
        startActivity(intent)
    }

    fun showMotionUser(){
        startDeviceUserMotionActivity()
    }

    fun showMotionAdd(){
        startMotionRegisterActivity()
    }

    fun showAirAdd(){
        startAirRegisterActivity()
    }

    fun showNoiseAdd(){
        startNoiseRegisterActivity()
    }

    fun showMotionUseGuideActivity(){
        val intent = Intent(this, MotionUseGuideActivity::class.java)
        startActivity(intent)
    }

    /**
     * Points at the MainMediator object itself, the same object registerActivity was called on in
     * onCreate.
     */
    override var mMediator: IMainMediator = MainMediator

    /**
     * Required by IMainColleague; this activity takes no action here.
     */
    override fun received() {

    }


    /**
     * Loads the server root URL and drops whatever route the web view was showing. It is posted so
     * it runs on the view's thread.
     */
    fun reloadWebView(){

        webviewViewModel.webview.post(object : Runnable{
            override fun run() {
                webviewViewModel.loadUrl(webviewViewModel.serverURL)
            }
        })
    }

    /**
     * Posted the same way as reloadWebView. When both are called, the clear runs before the reload
     * because posted runnables run in order.
     */
    fun clearHistoryWebView(){
        webviewViewModel.webview.post(object : Runnable{
            override fun run() {
                webviewViewModel.clearHistory()
            }
        })
    }

    /**
     * CLEAR_TOP removes any activities above an existing WelcomeActivity, and finish() removes
     * this one.
     */
    private fun startWelcomeActivity(){
        val intent = Intent(this, WelcomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Blanks the saved phone and token in the same preferences file that holds the first-run and
     * gas-registration flags, and leaves those flags untouched. It also blanks the copies in
     * UserInfo. commit writes synchronously, so the cleared values are stored before the login
     * screen starts.
     */
    fun doLogout(){
        val sharedPreferences = getSharedPreferences("bipf", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("phone", "")
        editor.putString("token", "")
        editor.commit()
        UserInfo.phone = ""
        UserInfo.token = ""

        startLoginActivity()
    }

    /**
     * Delegates entirely to doLogout, so finishing the app also signs the user out.
     */
    fun finishApp(){
        doLogout()
    }

    /**
     * CLEAR_TOP together with finish() removes this activity, so pressing back on the login screen
     * cannot return here.
     */
    private fun startLoginActivity(){
        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Fetches the current FCM instance token and posts it along with the auth token and
     * UserInfo.token. A failed task only logs a warning, and a null result posts an empty string.
     * Server success requires both HTTP success and a body status_code in 200..299.
     */
    fun registerFCM(){
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                    override fun onComplete(task: Task<InstanceIdResult>) {
                        if (!task.isSuccessful) {
                            Log.w("registerFCM", "getInstanceId failed", task.exception)
                            return
                        }

                        // Get new Instance ID token
                        val token = task.getResult()?.getToken() ?: ""

                        Log.d("fcm token", "FCM token received")

                        service.postTokenFCM(UserInfo.authToken, UserInfo.token, token).enqueue(object : Callback<ModelPostTokenFCM> {
                            override fun onResponse(call: Call<ModelPostTokenFCM>, response: Response<ModelPostTokenFCM>) {
                                if (response.code() == 401){
                                    doLogout()
                                    return
                                }

                                if (response.isSuccessful() == true && response.body() != null){
                                    val model = response.body()!!
                                    if (200 <= model.status_code && model.status_code <= 299){

                                        Log.d("fcm token", "FCM token 서버 등록 완료")
                                    }
                                    else {
                                    }
                                }
                                else {

                                }
                            }

                            override fun onFailure(call: Call<ModelPostTokenFCM>, t: Throwable) {
                            }
                        })
                    }
                })
    }

    /**
     * QUEUE_FLUSH drops any utterance still playing, so the newest message always wins. Lollipop
     * and later take the utterance id as an argument, while older versions pass it in a params
     * map. Nothing happens if the engine was never created.
     */
    fun startTTS(message: String){
        if (textToSpeech != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textToSpeech!!.speak(message, TextToSpeech.QUEUE_FLUSH, null, "myUtteranceID")
            }
            else {
                val map = HashMap<String,String>()
                map[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = "myUtteranceID"
                textToSpeech!!.speak(message, TextToSpeech.QUEUE_FLUSH, map)
            }
        }
    }

    /**
     * stop interrupts current speech and clears the queue but keeps the engine alive. onDestroy is
     * where it is shut down.
     */
    fun stopTTS(){
        if (textToSpeech != null) {
            textToSpeech!!.stop()
        }
    }

    /**
     * Passes the message text unchanged under the "notice" extra.
     */
    fun showNotice(message: String){
        val intent = Intent(this, NoticeDetailActivity::class.java)
        intent.putExtra("notice", message)
        startActivity(intent)
    }

    /**
     * Runs on the main looper after 500 ms, so callers on other threads can use it. The negative
     * listener is set to null, and only the positive button dismisses the dialog.
     */
    fun showPushNotifyDialog(title: String, body: String){
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(object : Runnable{
            override fun run() {
                val dialog = CustomAlertDialog(this@MainActivity, false, title, body)
                dialog.show()
                dialog.setNegativeListener(null)
                dialog.setPositiveListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                    }
                })
            }
        }, 500)
    }

    /**
     * Refreshes the visible screen for an incoming notification after 500 ms on the main looper.
     * Service "3" with type "2" reloads only if the gasregwaiting flag was set, and it clears the
     * flag so one registration causes one reload. Service "3" or "4" with type "4" sends a refresh
     * command only when the current URL ends with the matching route. All other pairs do nothing.
     */
    fun processNotifyData(service: String, type_message: String){
        Log.d("push", "MainActivity - processNotifyData: ${service}, ${type_message}")

        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(object : Runnable{
            override fun run() {
                when (service){
                    "1" -> {

                    }
                    "2" -> {

                    }
                    "3" -> {
                        when (type_message){
                            "1" -> {

                            }
                            "2" -> {
                                // 가스차단기 등록 대기 중이면 화면을 새로 고침
                                val sharedPreferences = getSharedPreferences("bipf", Context.MODE_PRIVATE)
                                val gasregwaiting = sharedPreferences.getBoolean("gasregwaiting", false)
                                if (gasregwaiting == true) {
                                    val editor = sharedPreferences.edit()
                                    editor.putBoolean("gasregwaiting", false)
                                    editor.commit()

                                    reloadWebView()
                                }
                            }
                            "3" -> {

                            }
                            "4" -> {
                                val url = webviewViewModel.currentURL
                                // Example: a current URL ending in "/gascircuitbreaker" sends
                                // ("refresh", "gas"), and one ending in "/#/" sends ("refresh",
                                // "main"). Any other page is left alone.
                                if (url.endsWith("/gascircuitbreaker") == true) {
                                    mMediator.sendCommand("refresh", "gas")
                                }
                                else if (url.endsWith("/#/") == true){
                                    mMediator.sendCommand("refresh", "main")
                                }
                            }
                        }
                    }
                    "4" -> {
                        when (type_message){
                            "1" -> {

                            }
                            "2" -> {

                            }
                            "3" -> {

                            }
                            "4" -> {
                                val url = webviewViewModel.currentURL
                                // The motion refresh likewise fires only when the current URL ends
                                // with "/motion".
                                if (url.endsWith("/motion") == true) {
                                    mMediator.sendCommand("refresh", "motion")
                                }
                            }
                        }
                    }
                    "5" -> {

                    }
                    "6" -> {

                    }
                    "7" -> {

                    }
                    "8" -> {

                    }
                    "9" -> {
                        when (type_message){
                            "1" -> {
                            }
                            "2" -> {
                            }
                            "3" -> {
                            }
                            "4" -> {
                            }
                        }
                    }
                }
            }
        }, 500)
    }
}
