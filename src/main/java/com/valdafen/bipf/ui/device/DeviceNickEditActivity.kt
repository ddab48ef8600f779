/*
 * Shows the stored gas breaker's name and opens DeviceNickEditInputActivity when its row is
 * tapped, then displays the name that screen returns.
 */
package com.valdafen.bipf.ui.device

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.valdafen.bipf.R
import com.valdafen.bipf.data.UserInfo

import kotlinx.android.synthetic.main.activity_device_nick_edit.*

class DeviceNickEditActivity : AppCompatActivity() {

    // Request code that ties the launch in startDeviceNickEditInputActivity to the result check in
    // onActivityResult.
    private val REQUESTCODE_INPUT = 200

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_nick_edit)

        // UserInfo.modelGasbreaker must be non-null when this screen is created, or the !! throws.
        textViewGasLock.text = UserInfo.modelGasbreaker!!.name

        buttonPrev.setOnClickListener { finish() }

        linearLayoutGasLock.setOnClickListener {
            startDeviceNickEditInputActivity()
        }
    }

    private fun startDeviceNickEditInputActivity() {
        val intent = Intent(this, DeviceNickEditInputActivity::class.java)
        startActivityForResult(intent, REQUESTCODE_INPUT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result for this request that carries data changes the label. This method
        // updates the displayed text only.
        if (requestCode == REQUESTCODE_INPUT && resultCode == RESULT_OK && data != null) {
            val name = data.getStringExtra("name")
            textViewGasLock.text = name
        }
    }

}
