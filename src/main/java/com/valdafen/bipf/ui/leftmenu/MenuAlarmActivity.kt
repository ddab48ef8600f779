/*
 * Shows ten alarm toggles that mirror flags on the shared AlarmInfo object, and saves every change
 * to the server. Each click flips its flag, redraws all toggles through showAlarmInfo, then calls
 * saveUserapp with an undo lambda that flips the same flag back. showAlarmInfo is the only place
 * that turns flags into toggle images, so it has to run after any change to AlarmInfo, undos
 * included. No load request is made here: the screen starts from whatever AlarmInfo holds when it
 * opens.
 */
package com.valdafen.bipf.ui.leftmenu

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.data.AlarmInfo
import com.valdafen.bipf.data.ModelPostUserapp
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.extension.toast
import com.valdafen.bipf.net.ErrorMsg
import com.valdafen.bipf.net.IoTService
import com.valdafen.bipf.net.IoTServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog
import kotlinx.android.synthetic.main.activity_menu_alarm.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MenuAlarmActivity : AppCompatActivity() {

    private val service: IoTService = IoTServiceFactory.get()

    /**
     * The flag is flipped before this runs, so AlarmInfo already holds the new value when the
     * request goes out. When the server does not store it, [undo] flips it back and the user is
     * told. On a network failure the screen then closes.
     */
    private fun saveUserapp(undo: () -> Unit) {
        // The parameters are read when the call is built, which is after the click handler has
        // flipped the flag.
        service.postUserapp(UserInfo.authToken,
            AlarmInfo.getParams()
        )
            .enqueue(object : Callback<ModelPostUserapp> {

                override fun onFailure(call: Call<ModelPostUserapp>, t: Throwable) {
                    // There is no redraw after the undo here, because finish() closes the screen
                    // straight away.
                    undo()
                    toast(ErrorMsg.MSG_ERROR_NETWORK_ERROR)
                    finish()
                }

                override fun onResponse(call: Call<ModelPostUserapp>, response: Response<ModelPostUserapp>) {
                    // On 401 the app is ended through MainActivity's shared instance. No undo
                    // runs, so the flipped flag stays in AlarmInfo.
                    if( response.code() == 401 ) {
                        MainActivity.getInstance()?.finishApp()
                        return
                    }

                    // The save counts as failed on a non-2xx HTTP code or when the body's
                    // status_code is outside 200..299. For example, HTTP 200 with status_code 500
                    // fails, and a null body gives 0 and also fails. HTTP 200 with status_code 201
                    // needs no action, since the toggle already shows the new value.
                    if (!response.isSuccessful || (response.body()?.status_code ?: 0) !in 200..299) {
                        undo()
                        // The redraw must follow undo() so the toggle matches the restored flag.
                        showAlarmInfo()
                        val dialog = CustomAlertDialog(this@MenuAlarmActivity, false, "", "알림 설정 저장을 실패하였습니다.")
                        dialog.show()
                        dialog.setNegativeListener(null)
                        // The positive button only dismisses the dialog. Unlike a network failure,
                        // the screen stays open so the user can try again.
                        dialog.setPositiveListener {
                            dialog.dismiss()
                        }
                    }
                }
            })
    }

    private fun initListener() {
        buttonPrev.setOnClickListener { view ->
            finish()
        }
        // Every toggle follows the same three steps: flip, redraw, save. Negation is its own
        // inverse, so the undo restores the value from before the click, as long as no other tap
        // on the same toggle has flipped it while the request was pending.
        imageButtonSwitchAppPush.setOnClickListener { view ->
            AlarmInfo.enabled_push = !AlarmInfo.enabled_push
            showAlarmInfo()
            saveUserapp { AlarmInfo.enabled_push = !AlarmInfo.enabled_push }
        }
        imageButtonSwitchDevice.setOnClickListener { view ->
            AlarmInfo.enabled_gasbreaker = !AlarmInfo.enabled_gasbreaker
            showAlarmInfo()
            saveUserapp { AlarmInfo.enabled_gasbreaker = !AlarmInfo.enabled_gasbreaker }
        }
        imageButtonSwitchAptNotify.setOnClickListener { view ->
            AlarmInfo.enabled_notice = !AlarmInfo.enabled_notice
            showAlarmInfo()
            saveUserapp { AlarmInfo.enabled_notice = !AlarmInfo.enabled_notice }
        }
        // Besides its own image, this flag decides whether the bad-air row is visible, because
        // showAlarmInfo shows that row only while air quality is on.
        imageButtonSwitchAir.setOnClickListener { view ->
            AlarmInfo.enabled_air_quality = !AlarmInfo.enabled_air_quality
            showAlarmInfo()
            saveUserapp { AlarmInfo.enabled_air_quality = !AlarmInfo.enabled_air_quality }
        }
        imageButtonSwitchAirBad.setOnClickListener { view ->
            AlarmInfo.enabled_air_quality_bad = !AlarmInfo.enabled_air_quality_bad
            showAlarmInfo()
            saveUserapp { AlarmInfo.enabled_air_quality_bad = !AlarmInfo.enabled_air_quality_bad }
        }
        imageButtonSwitchNoise.setOnClickListener { view ->
            AlarmInfo.enabled_floor_noise = !AlarmInfo.enabled_floor_noise
            showAlarmInfo()
            saveUserapp { AlarmInfo.enabled_floor_noise = !AlarmInfo.enabled_floor_noise }
        }
        imageButtonSwitchMotion.setOnClickListener { view ->
            AlarmInfo.enabled_motion_sensor = !AlarmInfo.enabled_motion_sensor
            showAlarmInfo()
            saveUserapp { AlarmInfo.enabled_motion_sensor = !AlarmInfo.enabled_motion_sensor }
        }
        imageButtonSwitchParkingInfo.setOnClickListener { view ->
            AlarmInfo.enabled_parking_guide = !AlarmInfo.enabled_parking_guide
            showAlarmInfo()
            saveUserapp { AlarmInfo.enabled_parking_guide = !AlarmInfo.enabled_parking_guide }
        }
        imageButtonSwitchSound.setOnClickListener { view ->
            AlarmInfo.enabled_sound = !AlarmInfo.enabled_sound
            showAlarmInfo()
            saveUserapp { AlarmInfo.enabled_sound = !AlarmInfo.enabled_sound }
        }
        imageButtonSwitchTTS.setOnClickListener { view ->
            AlarmInfo.enabled_tts = !AlarmInfo.enabled_tts
            showAlarmInfo()
            saveUserapp { AlarmInfo.enabled_tts = !AlarmInfo.enabled_tts }
        }
    }

    private fun initUI() {
        showAlarmInfo()
    }

    /**
     * Each flag maps to btn_toggle_p when true and btn_toggle_d when false. The result depends
     * only on AlarmInfo, so it is safe to call after any change.
     */
    private fun showAlarmInfo() {
        if( AlarmInfo.enabled_push ) {
            imageButtonSwitchAppPush.setBackgroundResource(R.drawable.btn_toggle_p)
        } else {
            imageButtonSwitchAppPush.setBackgroundResource(R.drawable.btn_toggle_d)
        }

        if( AlarmInfo.enabled_gasbreaker ) {
            imageButtonSwitchDevice.setBackgroundResource(R.drawable.btn_toggle_p)
        } else {
            imageButtonSwitchDevice.setBackgroundResource(R.drawable.btn_toggle_d)
        }

        if( AlarmInfo.enabled_notice ) {
            imageButtonSwitchAptNotify.setBackgroundResource(R.drawable.btn_toggle_p)
        } else {
            imageButtonSwitchAptNotify.setBackgroundResource(R.drawable.btn_toggle_d)
        }

        if( AlarmInfo.enabled_air_quality ) {
            imageButtonSwitchAir.setBackgroundResource(R.drawable.btn_toggle_p)
            // Hiding the bad-air row leaves enabled_air_quality_bad unchanged, so its earlier
            // value comes back when air quality is turned on again.
            linearLayoutAirBad.visibility = View.VISIBLE
        } else {
            imageButtonSwitchAir.setBackgroundResource(R.drawable.btn_toggle_d)
            linearLayoutAirBad.visibility = View.GONE
        }

        if( AlarmInfo.enabled_air_quality_bad ) {
            imageButtonSwitchAirBad.setBackgroundResource(R.drawable.btn_toggle_p)
        } else {
            imageButtonSwitchAirBad.setBackgroundResource(R.drawable.btn_toggle_d)
        }

        if( AlarmInfo.enabled_floor_noise ) {
            imageButtonSwitchNoise.setBackgroundResource(R.drawable.btn_toggle_p)
        } else {
            imageButtonSwitchNoise.setBackgroundResource(R.drawable.btn_toggle_d)
        }

        if( AlarmInfo.enabled_motion_sensor ) {
            imageButtonSwitchMotion.setBackgroundResource(R.drawable.btn_toggle_p)
        } else {
            imageButtonSwitchMotion.setBackgroundResource(R.drawable.btn_toggle_d)
        }

        if( AlarmInfo.enabled_parking_guide ) {
            imageButtonSwitchParkingInfo.setBackgroundResource(R.drawable.btn_toggle_p)
        } else {
            imageButtonSwitchParkingInfo.setBackgroundResource(R.drawable.btn_toggle_d)
        }

        if( AlarmInfo.enabled_sound ) {
            imageButtonSwitchSound.setBackgroundResource(R.drawable.btn_toggle_p)
        } else {
            imageButtonSwitchSound.setBackgroundResource(R.drawable.btn_toggle_d)
        }

        if( AlarmInfo.enabled_tts ) {
            imageButtonSwitchTTS.setBackgroundResource(R.drawable.btn_toggle_p)
        } else {
            imageButtonSwitchTTS.setBackgroundResource(R.drawable.btn_toggle_d)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_alarm)

        // The listeners are attached before the first draw, and that draw reads AlarmInfo as it
        // stands when the screen opens.
        initListener()
        initUI()
    }
}
