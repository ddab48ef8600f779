package com.valdafen.bipf.ui.leftmenu

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.data.AlarmInfo
import com.valdafen.bipf.data.ModelPostUserapp
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.net.IoTService
import com.valdafen.bipf.net.IoTServiceFactory
import kotlinx.android.synthetic.main.activity_menu_alarm.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Screen for the alarm switches. Each switch flips one flag in AlarmInfo, redraws every switch
 * from AlarmInfo, then sends AlarmInfo.params to the server.
 */
class MenuAlarmActivity : AppCompatActivity() {

    private val service: IoTService = IoTServiceFactory.get()

    /**
     * The flag is flipped before this runs, so AlarmInfo already holds the new value whatever the
     * request returns. On a network failure the screen closes.
     */
    private fun saveUserapp() {
        service.postUserapp(UserInfo.authToken,
            AlarmInfo.getParams()
        )
            .enqueue(object : Callback<ModelPostUserapp> {

                override fun onFailure(call: Call<ModelPostUserapp>, t: Throwable) {
                    finish()
                }

                override fun onResponse(call: Call<ModelPostUserapp>, response: Response<ModelPostUserapp>) {
                    // A 401 closes the whole app through MainActivity, not just this screen. If
                    // MainActivity.instance is null, nothing is closed and the response is
                    // dropped.
                    if( response.code() == 401 ) {
                        MainActivity.getInstance()?.finishApp()
                        return
                    }

                    if (response.isSuccessful) {
                    }
                }
            })
    }

    private fun initListener() {
        buttonPrev.setOnClickListener { view ->
            finish()
        }
        imageButtonSwitchAppPush.setOnClickListener { view ->
            AlarmInfo.enabled_push = !AlarmInfo.enabled_push
            // Redrawing before the request lets the button show the new state at once, without
            // waiting for the server.
            showAlarmInfo()
            // The request goes out after the flip, so it sends whatever AlarmInfo.params holds at
            // that point.
            saveUserapp()
        }
        imageButtonSwitchDevice.setOnClickListener { view ->
            AlarmInfo.enabled_gasbreaker = !AlarmInfo.enabled_gasbreaker
            showAlarmInfo()
            saveUserapp()
        }
        imageButtonSwitchAptNotify.setOnClickListener { view ->
            AlarmInfo.enabled_notice = !AlarmInfo.enabled_notice
            showAlarmInfo()
            saveUserapp()
        }
        imageButtonSwitchAir.setOnClickListener { view ->
            AlarmInfo.enabled_air_quality = !AlarmInfo.enabled_air_quality
            showAlarmInfo()
            saveUserapp()
        }
        imageButtonSwitchAirBad.setOnClickListener { view ->
            AlarmInfo.enabled_air_quality_bad = !AlarmInfo.enabled_air_quality_bad
            showAlarmInfo()
            saveUserapp()
        }
        imageButtonSwitchNoise.setOnClickListener { view ->
            AlarmInfo.enabled_floor_noise = !AlarmInfo.enabled_floor_noise
            showAlarmInfo()
            saveUserapp()
        }
        imageButtonSwitchMotion.setOnClickListener { view ->
            AlarmInfo.enabled_motion_sensor = !AlarmInfo.enabled_motion_sensor
            showAlarmInfo()
            saveUserapp()
        }
        imageButtonSwitchParkingInfo.setOnClickListener { view ->
            AlarmInfo.enabled_parking_guide = !AlarmInfo.enabled_parking_guide
            showAlarmInfo()
            saveUserapp()
        }
        imageButtonSwitchSound.setOnClickListener { view ->
            AlarmInfo.enabled_sound = !AlarmInfo.enabled_sound
            showAlarmInfo()
            saveUserapp()
        }
        imageButtonSwitchTTS.setOnClickListener { view ->
            AlarmInfo.enabled_tts = !AlarmInfo.enabled_tts
            showAlarmInfo()
            saveUserapp()
        }
    }

    private fun initUI() {
        showAlarmInfo()
    }

    /**
     * Reads only the in-memory AlarmInfo: btn_toggle_p marks a flag that is on, btn_toggle_d one
     * that is off. Keep it in step with the listeners whenever a switch is added.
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

        // Turning air quality off only hides linearLayoutAirBad. enabled_air_quality_bad keeps its
        // value, so it shows again unchanged when air quality is switched back on.
        if( AlarmInfo.enabled_air_quality ) {
            imageButtonSwitchAir.setBackgroundResource(R.drawable.btn_toggle_p)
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

        // Nothing is fetched here. The first drawing uses whatever AlarmInfo already holds when
        // the screen opens.
        initListener()
        initUI()
    }
}
