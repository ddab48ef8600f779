/*
 * Shows a loading animation and then routes the launch to the next screen. If isNetworkConnected()
 * finds neither Wi-Fi nor cellular, only an alert dialog is shown, and its positive button closes
 * the screen; otherwise start() schedules a 2000 ms Timer. When it fires, the phone and token
 * saved in the "bipf" preferences decide the target: with both present they are copied into
 * UserInfo and MainActivity opens, receiving the "service" and "type_message" extras; otherwise
 * WelcomeActivity opens. The timer field is shared with onDestroy, which cancels it.
 */
package com.valdafen.bipf.ui.splash

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.ui.common.CustomAlertDialog
import com.valdafen.bipf.ui.startup.WelcomeActivity

import java.net.InetAddress
import java.util.Timer
import java.util.TimerTask

class SplashActivity : AppCompatActivity() {

    private var service: String? = null
    private var type_message: String? = null
    private var timer: Timer? = null

    /**
     * Returns true only when the active network uses Wi-Fi or cellular. Below API 23 it checks the
     * deprecated NetworkInfo type; from API 23 it checks the transports of activeNetwork. Any
     * other transport, such as Ethernet, gives false.
     */
    fun isNetworkConnected(): Boolean {
        var result = false
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val networkInfo = connectivityManager.activeNetworkInfo
                if (networkInfo != null) {
                    result = ((networkInfo.isConnected) &&
                            (( networkInfo.type == ConnectivityManager.TYPE_WIFI) ||
                                    ( networkInfo.type == ConnectivityManager.TYPE_MOBILE)))
                }
            } else {
                // A null activeNetwork means there is no default network, so result stays false.
                val network = connectivityManager.activeNetwork
                if (network != null) {
                    val capabilities = connectivityManager.getNetworkCapabilities(network)
                    result = capabilities!!.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                }
            }
        }
        return result
    }

    fun isInternetAvailable(): Boolean {
        return try {
            !InetAddress.getByName("www.google.com").equals("")
        } catch (e: Exception) {
            Log.d("aaa", e.toString())
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        Glide.with(this)
                .load(R.drawable.img_loader)
                .into(findViewById<ImageView>(R.id.imageViewLoading))

        // When offline, start() is never called, so no timer exists and onDestroy's cancel does
        // nothing.
        if (!isNetworkConnected()) {
            //네트워크에 연결되어 있지 않음.
            val mNetworkErrorDialog = CustomAlertDialog(this, false, "", "네트워크에 연결되어 있지 않습니다.\n확인 후 재 실행 바랍니다.")
            mNetworkErrorDialog.show()
            mNetworkErrorDialog.setNegativeListener(null)
            mNetworkErrorDialog.setPositiveListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    finish()
                    mNetworkErrorDialog.dismiss()
                }
            })
        } else {
            // start() only schedules work. The extras below are read synchronously in this
            // onCreate, well before run() reaches startMainActivity, which forwards them.
            start()

            service = intent.getStringExtra("service")
            type_message = intent.getStringExtra("type_message")
        }
    }

    private fun start() {
        // run() executes on the Timer's background thread after 2000 ms. Both branches launch the
        // next screen and finish this one, unless this screen is destroyed first.
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                // Missing keys fall back to the given default, which the check below treats like a
                // missing login.
                val sharedPreferences = getSharedPreferences("bipf", Context.MODE_PRIVATE)
                val phone = sharedPreferences.getString("phone", "")
                val token = sharedPreferences.getString("token", "")

                if (phone == "" || token == "") {
                    startWelcomeActivity()
                } else {
                    // UserInfo is filled before MainActivity is launched.
                    UserInfo.phone = phone!!
                    UserInfo.token = token!!
                    startMainActivity()
                }
            }
        }, 2000)
    }

    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP removes any activities above an existing MainActivity instance. finish() then
        // drops the splash from the back stack, so Back never returns to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Both extras must be present to be forwarded. For example, a non-null service with a null
        // type_message forwards neither.
        if (service != null && type_message != null){
            Log.d("push", "SplashActivity startMainActivity: $service, $type_message")
            intent.putExtra("service", service)
            intent.putExtra("type_message", type_message)
        }
        startActivity(intent)
        finish()
    }

    private fun startWelcomeActivity() {
        val intent = Intent(this, WelcomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Cancelling stops a pending run(). A run() already executing on the timer thread still
     * completes.
     */
    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

}
