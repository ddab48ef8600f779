/*
 * Turns requests from the web page into native actions and replies to them by running JavaScript
 * in the web view. The single object's received method reads header.from and then
 * header.namespace. Depending on the request, it updates the AlarmInfo flags and posts them to the
 * server, reads or writes the "bipf" shared preferences, opens dialogs, or calls MainActivity. The
 * send functions build each reply as a JSON object with a header and a payload. A reply keeps the
 * request's id and goes to WebviewViewModel as a javascript:onNativeEvent call on the main thread.
 * registerActivity must run before any event that uses mMainActivity.
 */
package com.valdafen.bipf.base

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.CountDownTimer
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.NumberPicker

import androidx.appcompat.app.AppCompatDialog
import androidx.lifecycle.ViewModelProviders

import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.data.AlarmInfo
import com.valdafen.bipf.data.Event
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.data.WebEvent
import com.valdafen.bipf.data.ModelPostUserapp
import com.valdafen.bipf.extension.toast
import com.valdafen.bipf.net.IoTServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog
import com.valdafen.bipf.ui.device.GasLockTimerDialog
import com.valdafen.bipf.ui.webui.WebviewViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * There is one instance for the whole process, so the activity, dialog and timer fields below are
 * shared by every caller until they are replaced.
 */
object MainMediator : IMainMediator {
    /**
     * Reading this before registerActivity has run throws UninitializedPropertyAccessException,
     * and almost every branch of received reads it.
     */
    internal lateinit var mMainActivity: MainActivity
    private var mWebAppInterface: WebAppInterface? = null
    /**
     * showLoading and hideLoading share this dialog and timer. A new showLoading call cancels the
     * previous timer before it makes the next one, so only one countdown is ever live.
     */
    private var mProgressDialog: AppCompatDialog? = null
    private var mProgressTimer: CountDownTimer? = null

    /**
     * The service is built once, when the object is first used, and every setpush request reuses
     * it.
     */
    private val service = IoTServiceFactory.get()

    /**
     * The last call wins; dialogs, preferences and the view model lookups all use this activity.
     */
    override fun registerActivity(_activity: MainActivity) {
        mMainActivity = _activity
    }

    override fun registerWebAppInterface(_webAppInterface: WebAppInterface) {
        mWebAppInterface = _webAppInterface
    }

    /**
     * Returns plain text for speech. For example, "<b>Gas</b> off" becomes "Gas off". On API 24
     * and above it calls the overload that takes flags, and on older versions it calls the
     * one-argument form.
     */
    fun stripHtml(html: String): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
            html,
            Html.FROM_HTML_MODE_LEGACY
        ).toString() else Html.fromHtml(html).toString()
    }

    /**
     * Events whose from is not "webui", and namespaces with no branch here, are ignored. Most
     * branches cast the event to WebEvent and assert that its payload is non-null, so a different
     * Event type or a missing payload throws instead of being ignored.
     */
    override fun received(event: Event) {
        when (event.header.from) {

            "webui" -> {
                when (event.header.namespace) {

                    "setpush" -> {
                        // The key chooses which flag to change, and only the exact data "on" turns
                        // it on. For example, "ON" or "" sets the flag to false. A key that
                        // matches none of the three changes nothing, but the current flags are
                        // still posted.
                        val value = (event as WebEvent).payload!!.data
                        val type = event.payload!!.key
                        if (type == "gas") {
                            if (value == "on") {
                                AlarmInfo.enabled_gasbreaker = true
                            } else {
                                AlarmInfo.enabled_gasbreaker = false
                            }
                        } else if (type == "apt") {
                            if (value == "on") {
                                AlarmInfo.enabled_notice = true
                            } else {
                                AlarmInfo.enabled_notice = false
                            }
                        } else if (type == "tts") {
                            if (value == "on") {
                                AlarmInfo.enabled_tts = true
                            } else {
                                AlarmInfo.enabled_tts = false
                            }
                        }

                        // All three flags go to the server together through AlarmInfo.getParams,
                        // with the stored auth token. The outcome is not sent back to the web
                        // page, which gets no reply for setpush.
                        service.postUserapp(UserInfo.authToken, AlarmInfo.getParams())
                            .enqueue(object : Callback<ModelPostUserapp> {

                                override fun onFailure(call: Call<ModelPostUserapp>, t: Throwable) {

                                }

                                override fun onResponse(
                                    call: Call<ModelPostUserapp>,
                                    response: Response<ModelPostUserapp>
                                ) {
                                    response.isSuccessful
                                }

                            })
                    }

                    "getpush" -> {
                        // The reply holds the current in-memory flags as "on"/"off" strings. It
                        // does not hold what the server has stored.
                        val gas = getOnOff(AlarmInfo.enabled_gasbreaker)
                        val apt = getOnOff(AlarmInfo.enabled_notice)
                        val tts = getOnOff(AlarmInfo.enabled_tts)
                        sendPush(event.header.id, gas, apt, tts)
                    }

                    "device" -> {
                        // The id is passed on so that the web page can match the reply to its
                        // request.
                        sendDevice(event.header.id)
                    }

                    "show" -> {
                        // The data names the screen to open. A value not in this list does
                        // nothing.
                        when ((event as WebEvent).payload!!.data) {
                            "gaslock_add" -> mMainActivity.showGaslockAdd()
                            "gaslock_del" -> mMainActivity.showGaslockDel()
                            "gaslock_user" -> mMainActivity.showGaslockUser()
                            "gaslock_nick" -> mMainActivity.showGaslockNick()
                            "gaslock_net" -> mMainActivity.showGaslockNet()
                            "floor_add" -> mMainActivity.showNoiseAdd()
                            "air_add" -> mMainActivity.showAirAdd()
                            "motion_user" -> mMainActivity.showMotionUser()
                            "motion_add" -> mMainActivity.showMotionAdd()
                            "alarm" -> mMainActivity.showAlarm()
                        }
                    }
                    "menu" -> {
                        mMainActivity.openMenu()
                    }
                    "guide" -> {
                        // Only "gas" and "motion" open a guide; any other value is ignored.
                        when ((event as WebEvent).payload!!.data) {
                            "gas" -> mMainActivity.showGasLockUseGuideActivity()
                            "motion" -> mMainActivity.showMotionUseGuideActivity()
                        }
                    }
                    "status" -> {
                        // Only "gasfinal" has an effect: it clears the gasregwaiting flag, which
                        // sendDevice later reports to the page as "gas".
                        val status = (event as WebEvent).payload!!.data
                        when (status) {
                            "gasfinal" -> {
                                val pref = mMainActivity.getSharedPreferences("bipf", Context.MODE_PRIVATE)
                                val editor = pref.edit()
                                editor.putBoolean("gasregwaiting", false)
                                // commit writes synchronously on this thread before it returns.
                                editor.commit()
                            }
                        }
                    }
                    "writestorage" -> {
                        // The data is the value and the key is the name. The name is stored with a
                        // "web_" prefix, so page values stay apart from native keys such as
                        // gasregwaiting in the same file. For example, key "lang" is stored as
                        // "web_lang".
                        val value = (event as WebEvent).payload!!.data
                        val key = event.payload!!.key

                        val pref = mMainActivity.getSharedPreferences("bipf", Context.MODE_PRIVATE)
                        val editor = pref.edit()
                        editor.putString("web_" + key, value)
                        editor.commit()
                    }
                    "readstorage" -> {
                        val key = (event as WebEvent).payload!!.data
                        val pref = mMainActivity.getSharedPreferences("bipf", Context.MODE_PRIVATE)
                        // A missing key yields the default "", so the non-null assertion below
                        // holds for it. The reply carries the key as the page sent it, without the
                        // prefix.
                        val value = pref.getString("web_" + key, "");
                        sendStorage(event.header.id, key, value!!)
                    }
                    "popup" -> {
                        // For popups the data is either "gas", which opens the timer picker, or
                        // the message text for a plain dialog with the given title. Each button
                        // carries a position ("left" or "right") and a label, and the reply echoes
                        // back the one that was pressed.
                        val key = (event as WebEvent).payload!!.data
                        val type = event.payload!!.type
                        val title = event.payload!!.title
                        val buttons = event.payload!!.buttons

                        if (key == "gas") {
                            val dialog = GasLockTimerDialog(mMainActivity, false)
                            dialog.show()

                            // The negative button answers with whichever button the page marked
                            // "left". When buttons[0] is not "left", buttons[1] is read, so fewer
                            // than two buttons throws an index error when the button is clicked.
                            dialog.setNegativeListener(View.OnClickListener {
                                dialog.dismiss()
                                if (buttons[0].position == "left") {
                                    sendPopup(event.header.id, buttons[0].position, buttons[0].text, "")
                                } else {
                                    sendPopup(event.header.id, buttons[1].position, buttons[1].text, "")
                                }
                            })

                            dialog.setPositiveListener(View.OnClickListener {
                                dialog.dismiss()
                                // The picker index maps to minutes in steps of ten: index 0 gives
                                // "10" and index 9 gives "100". For example, index 2 sends "30".
                                // Any other index keeps the default "10".
                                val numberPickerTimer = dialog.findViewById<NumberPicker>(R.id.numberPickerTimer)
                                var time = "10"
                                when(numberPickerTimer.getValue())
                                {
                                    0 -> time = "10"
                                    1 -> time = "20"
                                    2 -> time = "30"
                                    3 -> time = "40"
                                    4 -> time = "50"
                                    5 -> time = "60"
                                    6 -> time = "70"
                                    7 -> time = "80"
                                    8 -> time = "90"
                                    9 -> time = "100"
                                }
                                // The positive button answers with the button the page marked
                                // "right" and sends the chosen time as the value.
                                if (buttons[0].position == "right") {
                                    sendPopup(event.header.id, buttons[0].position, buttons[0].text, time)
                                } else {
                                    sendPopup(event.header.id, buttons[1].position, buttons[1].text, time)
                                }
                            })


                        } else {
                            val dialog = CustomAlertDialog(mMainActivity, false, title, key)
                            dialog.show()

                            // With two or more buttons, only the first two are used. The label
                            // marked "left" goes on the negative button and the other label goes
                            // on the positive one, whatever their order in the list.
                            if (buttons.size > 1) {
                                if (buttons[0].position == "left") {
                                    dialog.findViewById<android.widget.Button>(R.id.buttonNegative).text =
                                        buttons[0].text
                                    dialog.findViewById<android.widget.Button>(R.id.buttonPositive).text =
                                        buttons[1].text
                                } else {
                                    dialog.findViewById<android.widget.Button>(R.id.buttonNegative).text =
                                        buttons[1].text
                                    dialog.findViewById<android.widget.Button>(R.id.buttonPositive).text =
                                        buttons[0].text
                                }

                                // Each click handler looks up the position again, so the reply
                                // matches the label placed on that button above.
                                dialog.setNegativeListener(View.OnClickListener {
                                    dialog.dismiss()
                                    if (buttons[0].position == "left") {
                                        sendPopup(event.header.id, buttons[0].position, buttons[0].text, "")
                                    } else {
                                        sendPopup(event.header.id, buttons[1].position, buttons[1].text, "")
                                    }
                                })

                                dialog.setPositiveListener(View.OnClickListener {
                                    dialog.dismiss()
                                    if (buttons[0].position == "right") {
                                        sendPopup(event.header.id, buttons[0].position, buttons[0].text, "")
                                    } else {
                                        sendPopup(event.header.id, buttons[1].position, buttons[1].text, "")
                                    }
                                })

                            } else {
                                // With one button, only the positive button gets a label and a
                                // handler. The reply echoes that button's own position and text.
                                // An empty button list throws here.
                                dialog.findViewById<android.widget.Button>(R.id.buttonPositive).text =
                                    buttons[0].text
                                dialog.setNegativeListener(null);
                                dialog.setPositiveListener(View.OnClickListener {
                                    dialog.dismiss()
                                    sendPopup(event.header.id, buttons[0].position, buttons[0].text, "")
                                })
                            }
                        }
                    }
                    "toast" -> {
                        val msg = (event as WebEvent).payload!!.data
                        // The toast goes through the application context, so it does not use the
                        // registered activity.
                        showToast(msg)
                    }
                    "shownotice" -> {
                        // Any speech in progress is stopped before the notice appears, so the two
                        // do not overlap.
                        mMainActivity.stopTTS()
                        val msg = (event as WebEvent).payload!!.data
                        mMainActivity.showNotice(msg)
                    }
                    "stopprogress" -> {
                        // This also cancels the ten-second timeout that was started by
                        // startprogress.
                        hideLoading()
                    }
                    "startprogress" -> {
                        showLoading(mMainActivity)
                    }
                    "starttts" -> {
                        val msg = (event as WebEvent).payload!!.data
                        // The markup is stripped first so that the speech engine reads only the
                        // text.
                        val message = stripHtml(msg)
                        mMainActivity.startTTS(message)
                    }
                    "stoptts" -> {
                        mMainActivity.stopTTS()
                    }
                    "callphone" -> {
                        val number = (event as WebEvent).payload!!.data
                        mMainActivity.callphone(number)
                    }
                    "finish" -> {
                        mMainActivity.finishApp()
                    }
                }
            }
        }
    }

    /**
     * This replies to a "device" request with the phone, the session token, fixed model and status
     * fields, and the gasregwaiting preference as a boolean "gas" field.
     */
    private fun sendDevice(id: String) {
        GlobalScope.launch(Dispatchers.Main) {
            val webviewViewModel =
                ViewModelProviders.of(mMainActivity).get(WebviewViewModel::class.java)

            var header = JSONObject()
            header.put("namespace", "device")
            header.put("from", "android")
            header.put("id", id)

            var info = JSONObject()
            info.put("model", "android")
            info.put("ctn", UserInfo.phone)
            info.put("network", "on")
            info.put("debug", "false")
            info.put("host", "https://iot.example")
            info.put("session", UserInfo.authToken)

            val pref = mMainActivity.getSharedPreferences("bipf", Context.MODE_PRIVATE)
            val gas = pref.getBoolean("gasregwaiting", false)
            info.put("gas", gas)

            var payload = JSONObject()
            payload.put("result", "success")
            payload.put("message", "")
            payload.put("object", info)

            var event = JSONObject()
            event.put("header", header)
            event.put("payload", payload)

            // The coroutine waits 50 ms on the main dispatcher without blocking it, then loads the
            // script.
            delay(50)
            // Backslashes are doubled first and single quotes are escaped after that, so the JSON
            // fits inside a single-quoted JavaScript string. In the other order, the backslash
            // added before each quote would be doubled as well. For example, a value it's is sent
            // as it\'s.
            webviewViewModel.loadUrl("javascript:onNativeEvent('" + event.toString().replace("\\", "\\\\").replace("'", "\\'") + "')")
        }
    }

    /**
     * This echoes the requested key with its stored value, or "" when nothing is stored, under the
     * readstorage namespace.
     */
    private fun sendStorage(id: String, key: String, value: String) {
        GlobalScope.launch(Dispatchers.Main) {
            val webviewViewModel =
                ViewModelProviders.of(mMainActivity).get(WebviewViewModel::class.java)

            var header = JSONObject()
            header.put("namespace", "readstorage")
            header.put("from", "android")
            header.put("id", id)

            var info = JSONObject()
            info.put("key", key)
            info.put("value", value)

            var payload = JSONObject()
            payload.put("result", "success")
            payload.put("message", "")
            payload.put("object", info)

            var event = JSONObject()
            event.put("header", header)
            event.put("payload", payload)

            delay(50)
            webviewViewModel.loadUrl("javascript:onNativeEvent('" + event.toString().replace("\\", "\\\\").replace("'", "\\'") + "')")
        }
    }

    /**
     * The reply object is an array of three key/value entries in the fixed order gas, apt, tts.
     */
    private fun sendPush(id: String, gas: String, apt: String, tts: String) {
        GlobalScope.launch(Dispatchers.Main) {
            val webviewViewModel =
                ViewModelProviders.of(mMainActivity).get(WebviewViewModel::class.java)

            var header = JSONObject()
            header.put("namespace", "getpush")
            header.put("from", "android")
            header.put("id", id)

            var info1 = JSONObject()
            info1.put("key", "gas")
            info1.put("value", gas)

            var info2 = JSONObject()
            info2.put("key", "apt")
            info2.put("value", apt)

            var info3 = JSONObject()
            info3.put("key", "tts")
            info3.put("value", tts)


            // The order in which they are added here is the order the page receives.
            var objects = JSONArray()
            objects.put(info1)
            objects.put(info2)
            objects.put(info3)

            var payload = JSONObject()
            payload.put("result", "success")
            payload.put("message", "")
            payload.put("object", objects)

            var event = JSONObject()
            event.put("header", header)
            event.put("payload", payload)

            delay(50)
            webviewViewModel.loadUrl("javascript:onNativeEvent('" + event.toString().replace("\\", "\\\\").replace("'", "\\'") + "')")
        }
    }

    /**
     * The position and text identify the pressed button. The value is the chosen timer minutes for
     * the gas popup and "" otherwise.
     */
    fun sendPopup(id: String, position: String, text: String, value: String) {
        GlobalScope.launch(Dispatchers.Main) {
            val webviewViewModel =
                ViewModelProviders.of(mMainActivity).get(WebviewViewModel::class.java)

            var header = JSONObject()
            header.put("namespace", "popup")
            header.put("from", "android")
            header.put("id", id)

            var info = JSONObject()
            info.put("position", position)
            info.put("text", text)
            info.put("value", value)

            var payload = JSONObject()
            payload.put("result", "success")
            payload.put("message", "")
            payload.put("object", info)

            var event = JSONObject()
            event.put("header", header)
            event.put("payload", payload)

            delay(50)
            webviewViewModel.loadUrl("javascript:onNativeEvent('" + event.toString().replace("\\", "\\\\").replace("'", "\\'") + "')")
        }
    }

    /**
     * This is sent without a request, so the id is empty. The command becomes the namespace, and
     * the target travels as a key "to" with its value.
     */
    override fun sendCommand(command: String, to: String) {
        GlobalScope.launch(Dispatchers.Main) {
            val webviewViewModel =
                ViewModelProviders.of(mMainActivity).get(WebviewViewModel::class.java)

            var header = JSONObject()
            header.put("namespace", command)
            header.put("from", "android")
            header.put("id", "")

            var info = JSONObject()
            info.put("key", "to")
            info.put("value", to)

            var payload = JSONObject()
            payload.put("result", "success")
            payload.put("message", "")
            payload.put("object", info)

            var event = JSONObject()
            event.put("header", header)
            event.put("payload", payload)

            delay(50)
            webviewViewModel.loadUrl("javascript:onNativeEvent('" + event.toString().replace("\\", "\\\\").replace("'", "\\'") + "')")
        }

    }

    fun showToast(msg: String) {
        MainApplication.applicationContext().toast(msg)
    }

    /**
     * 로딩바 show
     */
    fun showLoading(activity: Activity) {
        mProgressTimer?.cancel()
        mProgressTimer = object : CountDownTimer(10 * 1000, 1 * 1000) {

            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                hideLoading()
                val dialog = CustomAlertDialog(mMainActivity, false, "", "네트워크 오류입니다.\n고객센터로 문의해 주세요.")
                dialog.show()

                dialog.setNegativeListener(null)
                dialog.setPositiveListener(View.OnClickListener {
                    dialog.dismiss()
                })
            }
        }
        mProgressTimer!!.start()
        // No dialog is created for an activity that is finishing.
        if (activity.isFinishing) {
            return
        }
        // A dialog already on screen is kept, so repeated calls do not stack spinners.
        if (this.mProgressDialog != null && mProgressDialog!!.isShowing) {
            return
        }

        // setCancelable(false) means the user cannot dismiss the spinner with back; only
        // hideLoading or the timeout closes it.
        mProgressDialog = AppCompatDialog(activity)
        mProgressDialog?.setCancelable(false)
        // A transparent window background leaves only the loading layout visible.
        mProgressDialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mProgressDialog?.setContentView(R.layout.progress_loading)
        mProgressDialog?.show()

        val imgProgress = mProgressDialog?.findViewById<ImageView>(R.id.imageview_frame_loading)
        // The imageview_frame_loading view in progress_loading must have an AnimationDrawable background. A
        // null background throws here.
        val animationDrawable = imgProgress?.background as AnimationDrawable

        // The animation start is queued on the view's UI thread queue, so it runs after this call
        // has returned.
        imgProgress?.post(object: Runnable {
            override fun run() {
                animationDrawable.start()
            }
        })

    }

    /**
     * 로딩바 hide
     */
    fun hideLoading() {
        mProgressTimer?.cancel()
        if (mProgressDialog != null && mProgressDialog!!.isShowing) {
            mProgressDialog!!.dismiss()
        }

        val webviewViewModel =
            ViewModelProviders.of(mMainActivity).get(WebviewViewModel::class.java)
        if (webviewViewModel.linearLayoutLogo.visibility != View.GONE) {
            webviewViewModel.linearLayoutLogo.visibility = View.GONE
        }
    }

    /**
     * Maps a flag to the strings the page uses: true gives "on" and false gives "off".
     */
    private fun getOnOff(value: Boolean): String {
        if (value) {
            return "on"
        } else {
            return "off"
        }
    }
}
