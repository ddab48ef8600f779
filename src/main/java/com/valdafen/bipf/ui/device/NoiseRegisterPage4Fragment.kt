/*
 * Runs the wizard's sending step. On entry it disables the next button, and the public send, which
 * this page never calls itself, asks the sensor through NoiseServiceFactory's service to join the
 * network held in WifiInfo. The progress ring only jumps from 0 to 100, and mIsSuccess, set before
 * showPercent(100), decides which texts the finished ring shows. On success the device id is
 * stored on the activity and next is enabled; on any failure an alert lets the user close the
 * wizard or restart it.
 */
package com.valdafen.bipf.ui.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.budiyev.android.circularprogressbar.CircularProgressBar
import com.valdafen.bipf.R
import com.valdafen.bipf.data.NoiseResponseModel
import com.valdafen.bipf.data.WifiInfo
import com.valdafen.bipf.extension.toast
import com.valdafen.bipf.net.NoiseServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fourth page: sends the home Wi-Fi to the sensor, which answers with its device id. The id goes
 * to the activity, which posts it to the server on the next step.
 */
class NoiseRegisterPage4Fragment : Fragment() {
    /**
     * The service is fetched when the fragment object is constructed, not when its view is
     * created.
     */
    private val service = NoiseServiceFactory.get()
    /**
     * Stays false until a usable reply arrives, and fail resets it, so a failure after a retry
     * still shows the failure text.
     */
    private var mIsSuccess = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_noise_register_page4, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as NoiseRegisterActivity).setEnabledButtonNext(false)
    }

    /**
     * Needs a created view, because showPercent(0) calls requireView and throws without one.
     */
    fun send() {
        showPercent(0)
        // Retrofit delivers these callbacks on the main thread on Android, so they may touch views
        // directly.
        service.getApConnect(WifiInfo.ssid, WifiInfo.password).enqueue(object : Callback<NoiseResponseModel> {
            override fun onFailure(call: Call<NoiseResponseModel>, t: Throwable) {
                // The user has left the wizard: nothing is left to show.
                if (view == null) return
                // The message ending in (2) marks a call that got no reply at all; the one ending
                // in (1) marks a reply that was unusable.
                fail("기기 등록이 완료되지 않았습니다.\n확인 후 다시 시도해주세요. (2)")
            }

            override fun onResponse(call: Call<NoiseResponseModel>, response: Response<NoiseResponseModel>) {
                // A non-2xx HTTP answer arrives here too, and Retrofit leaves its body null, so it
                // takes the (1) path below.
                if (view == null) return
                val result = response.body()?.result
                // Only a reply whose own status_code is 2xx carries the device id.
                if (result == null || result.status_code !in 200..299) {
                    // For example, a status_code of 204 passes the check, while 199 or 300 ends up
                    // here.
                    fail("기기 등록이 완료되지 않았습니다.\n확인 후 다시 시도해주세요. (1)")
                    return
                }
                val activity = activity as NoiseRegisterActivity
                // The id is set before next is enabled, so the step after this one always finds it
                // on the activity.
                activity.mDeviceID = result.device_id
                // This must be true before showPercent(100), which reads it to choose the success
                // texts.
                mIsSuccess = true
                showPercent(100)
                activity.toast("기기 등록이 완료되었습니다.")
                activity.setEnabledButtonNext(true)
            }
        })
    }

    /**
     * "Later" closes the wizard, "retry" takes it back to its first page.
     */
    private fun fail(message: String) {
        val activity = activity as NoiseRegisterActivity
        // Reset first, so showPercent(100) shows the failure text even if an earlier attempt
        // succeeded.
        mIsSuccess = false
        showPercent(100)
        activity.setEnabledButtonNext(true)
        // The dialog is shown first, and its listeners and captions are then attached to the
        // already visible dialog.
        val dialog = CustomAlertDialog(activity, false, "", message)
        dialog.show()
        dialog.setNegativeListener(View.OnClickListener {
            dialog.dismiss()
            activity.finish()
        })
        dialog.setPositiveListener(View.OnClickListener {
            dialog.dismiss()
            // The dialog is dismissed before init, so the restarted wizard has no alert left over
            // it.
            activity.init()
        })
        dialog.setNegativeCaption("나중에")
        dialog.setPositiveCaption("다시 시도")
    }

    /**
     * Sets the ring and the percent label to value; only at 100 do the title and messages change,
     * so showPercent(0) just shows 0%.
     */
    private fun showPercent(value: Int) {
        // Throws if the view is gone, which is why both callbacks check view before they get here.
        val view = requireView()
        view.findViewById<CircularProgressBar>(R.id.progressBar).setProgress(value)
        view.findViewById<TextView>(R.id.textViewPercent).text = "$value%"
        if (value == 100) {
            if (mIsSuccess) {
                view.findViewById<TextView>(R.id.textViewTitle).text = "연결 완료"
                // On success both description lines are emptied, and the title and the message
                // show the same completion text.
                view.findViewById<TextView>(R.id.textViewDesc1).text = ""
                view.findViewById<TextView>(R.id.textViewDesc2).text = ""
                view.findViewById<TextView>(R.id.textViewMessage).text = "연결 완료"
            } else {
                // On failure only the message changes; the title and descriptions keep their
                // earlier text.
                view.findViewById<TextView>(R.id.textViewMessage).text = "기기 등록을 실패하였습니다."
            }
        }
    }
}
