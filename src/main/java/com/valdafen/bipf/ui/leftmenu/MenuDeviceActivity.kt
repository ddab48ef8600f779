/*
 * Device menu with four rows that open the device user, nickname edit, network change and delete
 * screens. On creation it clears UserInfo.modelGasbreaker and UserInfo.modelMotionSensors and
 * starts two asynchronous fetches that fill them again. The click guards read these shared fields
 * when the row is tapped, so a tap before a response arrives sees null and gets the no-device
 * toast. A 401 from either fetch ends the app through MainActivity.
 */
package com.valdafen.bipf.ui.leftmenu

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.data.ModelGasbreaker
import com.valdafen.bipf.data.ModelMotionSensors
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.extension.toast
import com.valdafen.bipf.net.ErrorMsg
import com.valdafen.bipf.net.IoTService
import com.valdafen.bipf.net.IoTServiceFactory
import com.valdafen.bipf.ui.device.DeviceChangeNetworkActivity
import com.valdafen.bipf.ui.device.DeviceDeleteActivity
import com.valdafen.bipf.ui.device.DeviceNickEditActivity
import com.valdafen.bipf.ui.device.DeviceUserActivity
import kotlinx.android.synthetic.main.activity_menu_device.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MenuDeviceActivity : AppCompatActivity() {

    private val service: IoTService = IoTServiceFactory.get()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_device)

        buttonPrev.setOnClickListener { view ->
            finish()
        }
        linearLayoutDeviceUser.setOnClickListener { view ->
            // A complete gas breaker or at least one motion sensor is required
            if (UserInfo.modelGasbreaker == null || UserInfo.modelGasbreaker!!.name == null || UserInfo.modelGasbreaker!!.serial == null) {
                if (UserInfo.modelMotionSensors == null || UserInfo.modelMotionSensors!!.motion_sensor.size <= 0) {
                    toast("등록된 기기가 없습니다.")
                    return@setOnClickListener
                }
            }

            startDeviceUserActivity()
        }
        linearLayoutDeviceNickEdit.setOnClickListener { view ->
            if (UserInfo.modelGasbreaker == null || UserInfo.modelGasbreaker!!.name == null || UserInfo.modelGasbreaker!!.serial == null) {
                toast("등록된 가스차단기가 없습니다.")
                return@setOnClickListener
            }

            startDeviceNickEditActivity()
        }
        // The network change and delete rows open without any check on the loaded devices.
        linearLayoutDeviceNetworkEdit.setOnClickListener { view ->
            startDeviceChangeNetworkActivity()
        }
        linearLayoutDeviceDelete.setOnClickListener { view ->
            startDeviceDeleteActivity()
        }

        service.getGasbreaker(UserInfo.authToken)
            .also {
                // also() runs before enqueue, so the field is cleared synchronously. Data from an
                // earlier visit cannot satisfy the guards while this request is in flight.
                UserInfo.modelGasbreaker = null
            }
            .enqueue(object : Callback<ModelGasbreaker> {

                override fun onResponse(call: Call<ModelGasbreaker>, response: Response<ModelGasbreaker>) {
                    if( response.code() == 401 ) {
                        MainActivity.getInstance()?.finishApp()
                        return
                    }

                    // Only a 2xx response replaces the null. Any other code leaves it null, and
                    // the guards then treat the gas breaker as missing.
                    if (response.isSuccessful) {
                        UserInfo.modelGasbreaker = response.body()!!
                    }
                }

                // On a failure the gas breaker stays null, so the screen behaves as if none is
                // registered; the user is told the network failed.
                override fun onFailure(call: Call<ModelGasbreaker>, t: Throwable) {
                    toast(ErrorMsg.MSG_ERROR_NETWORK_ERROR)
                }
            })

        service.getMotionSensors(UserInfo.authToken)
            .also {
                // The sensor field is cleared the same way, so until a 2xx response arrives, the
                // device-user guard relies on the gas breaker alone.
                UserInfo.modelMotionSensors = null
            }
            .enqueue(object : Callback<ModelMotionSensors> {

                override fun onResponse(call: Call<ModelMotionSensors>, response: Response<ModelMotionSensors>) {
                    if( response.code() == 401 ) {
                        MainActivity.getInstance()?.finishApp()
                        return
                    }

                    if (response.isSuccessful) {
                        UserInfo.modelMotionSensors = response.body()!!
                    }
                }

                // On failure the sensors stay null. Unlike the gas breaker fetch, no toast is
                // shown here.
                override fun onFailure(call: Call<ModelMotionSensors>, t: Throwable) {
                }
            })
    }

    /**
     * None of the four start helpers attaches extras to its intent.
     */
    private fun startDeviceUserActivity() {
        val intent = Intent(this, DeviceUserActivity::class.java)
        startActivity(intent)
    }

    private fun startDeviceNickEditActivity() {
        val intent = Intent(this, DeviceNickEditActivity::class.java)
        startActivity(intent)
    }

    private fun startDeviceChangeNetworkActivity() {
        val intent = Intent(this, DeviceChangeNetworkActivity::class.java)
        startActivity(intent)
    }

    private fun startDeviceDeleteActivity() {
        val intent = Intent(this, DeviceDeleteActivity::class.java)
        startActivity(intent)
    }
}
