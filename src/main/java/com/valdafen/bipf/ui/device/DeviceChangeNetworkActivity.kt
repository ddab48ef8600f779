/*
 * Lists three device types as tappable rows (gas lock, air and noise); each tap first tries to
 * turn Wi-Fi on and then opens that device's registration activity. The gas-lock row shows the
 * name of UserInfo.modelGasbreaker when one is set, and a default label when the displayed text is
 * empty. enableWiFi chooses its method by Android version and does nothing if Wi-Fi is already on.
 */
package com.valdafen.bipf.ui.device

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.data.UserInfo

class DeviceChangeNetworkActivity : AppCompatActivity() {
    private lateinit var wifiManager: WifiManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_change_network)
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // The !! relies on modelGasbreaker staying non-null between this check and the read.
        if (UserInfo.modelGasbreaker != null) {
            findViewById<TextView>(R.id.textViewGasLock).text = UserInfo.modelGasbreaker!!.name
        }

        // The default label also covers a model whose name is empty, not only a missing model.
        if (findViewById<TextView>(R.id.textViewGasLock).text == "") {
           findViewById<TextView>(R.id.textViewGasLock).text = "가스차단기"
        }

        findViewById<ImageButton>(R.id.buttonPrev).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.linearLayoutGasLock).setOnClickListener {
            startGasLockRegisterActivity()
        }
        findViewById<LinearLayout>(R.id.linearLayoutAir).setOnClickListener {
            startAirRegisterActivity()
        }
        findViewById<LinearLayout>(R.id.linearLayoutNoise).setOnClickListener {
            startNoiseRegisterActivity()
        }

    }

    private fun startGasLockRegisterActivity() {
        // The registration activity starts as soon as enableWiFi returns, without waiting for the
        // user to act in the Wi-Fi panel.
        enableWiFi()

        val intent = Intent(this, GasLockRegisterActivity::class.java)
        startActivity(intent)
    }

    private fun startAirRegisterActivity() {
        enableWiFi()

        val intent = Intent(this, AirRegisterActivity::class.java)
        startActivity(intent)
    }

    private fun startNoiseRegisterActivity() {
        enableWiFi()

        val intent = Intent(this, NoiseRegisterActivity::class.java)
        startActivity(intent)
    }
    private fun isMinVersionQ(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }
    /**
     * From Android 10 on, apps cannot switch Wi-Fi themselves, so the system Wi-Fi panel is opened
     * for the user instead.
     */
    private fun enableWiFiAndroidQ() {
        startWiFiSettings()
    }
    private fun startWiFiSettings() {
        startActivityForResult(Intent(Settings.Panel.ACTION_WIFI), 0)
    }
    private fun enableWiFiLegacy() {
        wifiManager.setWifiEnabled(true)
    }
    /**
     * Does nothing when Wi-Fi is already enabled. Any exception from WifiManager or from opening
     * the panel is swallowed, so callers go on to registration either way.
     */
    public fun enableWiFi() {
        try {
            if (!wifiManager.isWifiEnabled) {
                if (isMinVersionQ()) {
                    enableWiFiAndroidQ()
                } else {
                    enableWiFiLegacy()
                }
            }
        } catch (e: Exception) {
            //ignore
        }
    }

}
