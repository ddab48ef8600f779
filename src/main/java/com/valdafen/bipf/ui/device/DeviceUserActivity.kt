/*
 * Device-settings menu that shows the cached gas breaker's name. It opens the gas breaker or
 * motion sensor screen only when UserInfo holds the data those screens need, and otherwise shows a
 * toast.
 */
package com.valdafen.bipf.ui.device

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.valdafen.bipf.R
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.extension.toast

import kotlinx.android.synthetic.main.activity_device_user.*

class DeviceUserActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_user)

        //기기명
        val gasLockName = UserInfo.modelGasbreaker?.name ?: "가스차단기"
        // Falls back to "가스차단기" when no gas breaker or no name is cached.
        textViewGasLock.text = gasLockName

        //이전 버튼
        buttonPrev.setOnClickListener {
            finish()
        }

        //기기명
        linearLayoutGasLock.setOnClickListener {
            // The model, its name and its serial must all be present before the gas breaker screen
            // opens. Any missing value shows the toast instead.
            if (UserInfo.modelGasbreaker != null && UserInfo.modelGasbreaker!!.name != null  && UserInfo.modelGasbreaker!!.serial != null) {
                startDeviceUserGasLockActivity()
            } else {
                toast("등록된 가스차단기가 없습니다.")
            }
        }

        //동작감지 기기
        linearLayoutMotion.setOnClickListener {
            // An empty motion_sensor list counts the same as a missing model and only shows the
            // toast.
            if (UserInfo.modelMotionSensors != null && UserInfo.modelMotionSensors!!.motion_sensor.size > 0) {
                startDeviceUserMotionActivity()
            } else {
                toast("등록된 동작 감지 기기가 없습니다.")
            }
        }
    }

    //기기설정 기기명
    private fun startDeviceUserGasLockActivity() {
        val intent = Intent(this, DeviceUserGasLockActivity::class.java)
        startActivity(intent)
    }

    //기기설정 동작감지 기기
    private fun startDeviceUserMotionActivity() {
        val intent = Intent(this, DeviceUserMotionActivity::class.java)
        startActivity(intent)
    }
}
