/*
 * Runs the final step of a device registration wizard. It opens a TCP connection to the device,
 * sends a packet holding the Wi-Fi SSID, password and security type, and shows the progress on a
 * circular bar. send() starts ConnectTask, which creates mTcpClient on a background thread and
 * passes each received message back to the main thread as a progress update. Four seconds later
 * sendPacket() builds the packet, and a worker thread writes it two seconds after that. Only a
 * received message counts as success; if none has arrived seven seconds after the write, a retry
 * dialog appears. Either outcome enables the host activity's Next button.
 */
package com.valdafen.bipf.ui.device

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.budiyev.android.circularprogressbar.CircularProgressBar
import com.valdafen.bipf.R
import com.valdafen.bipf.data.WifiInfo
import com.valdafen.bipf.extension.toast
import com.valdafen.bipf.net.TcpClient
import com.valdafen.bipf.ui.common.CustomAlertDialog

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class GasLockRegisterPage4Fragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnFragmentInteractionListener? = null
    private var mTcpClient: TcpClient? = null
    /**
     * Reset by send() and set once a message arrives. The timeout callback reads it to decide
     * whether the failure branch still applies.
     */
    var mIsRecvResult = false
    /**
     * Chooses which texts showPercent(100) writes, so both the success path and the failure paths
     * set it before that call.
     */
    var mIsSuccess = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_gas_lock_register_page4, container, false)

    }

    /**
     * Next stays disabled until a reply arrives or the timeout path gives up. The cast throws if
     * the host is any other activity.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as GasLockRegisterActivity).setEnabledButtonNext(false)
    }

    /**
     * After this the view is null, so the delayed callbacks, which check view == null, do nothing.
     */
    override fun onDestroyView() {
        // the user has left the wizard: the connection to the lock is released
        mTcpClient?.stopClient()
        super.onDestroyView()
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            GasLockRegisterPage4Fragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    /**
     * Timeline: 0% now, 25% and sendPacket at 4 s, 50% and 75% at once, the write at about 6 s,
     * and the timeout check at about 13 s. The no-argument Handler uses the calling thread's
     * looper, so this must be called on the main thread because its callbacks touch views.
     */
    fun send() {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        showPercent(0)
        mIsRecvResult = false
        // doInBackground ignores the empty-string argument.
        ConnectTask().execute("")
        val handler = Handler()
        handler.postDelayed({
            // the user has left the wizard
            if (view == null) return@postDelayed
            // 퍼센트 표시
            showPercent(25)
            // 3. 기기 등록 패킷 전송
            sendPacket()
        }, 4000)
    }

    /**
     * requireView throws when there is no view, which is why every delayed caller checks view
     * first.
     */
    fun showPercent(percent: Int) {
        requireView().findViewById<com.budiyev.android.circularprogressbar.CircularProgressBar>(R.id.progressBar).setProgress(percent)
        requireView().findViewById<TextView>(R.id.textViewPercent).text = "$percent%"

        // Texts change only at 100. Success clears both description lines, while failure replaces
        // only the message.
        if (percent == 100) {
            if(mIsSuccess) {
                // 연결 성공
                // Title 변경
                requireView().findViewById<TextView>(R.id.textViewTitle).text = "연결 완료"
                // Message 변경
                requireView().findViewById<TextView>(R.id.textViewDesc1).text = ""
                requireView().findViewById<TextView>(R.id.textViewDesc2).text = ""
                requireView().findViewById<TextView>(R.id.textViewMessage).text = "연결 완료"
            } else {
                // 연결 실패
                requireView().findViewById<TextView>(R.id.textViewMessage).text = "기기 등록을 실패하였습니다."
            }
        }
    }

    inner class ConnectTask : AsyncTask<String, String, TcpClient?>() {
        override fun doInBackground(vararg message: String): TcpClient? {
            // create the TCP client and run it; received messages are published as progress
            mTcpClient = TcpClient(object : TcpClient.OnMessageReceived {
                override fun messageReceived(message: String) {
                    publishProgress(message)
                }
            })

            // mTcpClient is assigned before run, so sendPacket finds it non-null only if this
            // thread reached that point within the 4 s delay. Otherwise it takes the error (2)
            // branch.
            mTcpClient!!.run()
            return null
        }

        override fun onProgressUpdate(vararg values: String) {
            super.onProgressUpdate(*values)
            // Messages that arrive after the user has left are dropped, because showPercent would
            // throw.
            if (view == null) return

            // log the message received from the device, byte by byte
            Log.d("GasLockRegister", values[0])
            val bytes = values[0].toByteArray(Charsets.UTF_8)
            for(i in bytes.indices) {
                val str = String.format("0x%02x", bytes[i])
                Log.d("GasLockRegister", str)
            }

            // Any message, whatever its bytes, is treated as a successful registration.
            mIsSuccess = true
            showPercent(100)
            // Setting this makes the pending timeout callback skip its failure branch.
            mIsRecvResult = true
            context!!.toast("기기 등록이 완료되었습니다.")
            (activity as GasLockRegisterActivity).setEnabledButtonNext(true)
        }
    }

    private fun sendPacket() {
        val ssid = WifiInfo.ssid
        val password = WifiInfo.password
        val capabilities = WifiInfo.capabilities

        showPercent(50)
        try {
            // ssid, password, capabilities를 정해진 포멧으로 묶음
            val ssidBytes = ssid.toByteArray(Charset.forName("UTF-8"))
            val passwordBytes = password.toByteArray(Charset.forName("UTF-8"))
            // 0x24  0x4d      0x03     0x04     'SSID'     'PASS'     0x04          0x40
            val buff = ByteArray(ssidBytes.size + passwordBytes.size + 5 + 1)
            buff[0] = 0x24  // $
            buff[1] = 0x4d  // M
            // toByte keeps only the low 8 bits, so a 300-byte value is written as 44.
            buff[2] = ssidBytes.size.toByte() // SSID SIZE
            buff[3] = passwordBytes.size.toByte() // PASSWORD SIZE
            // SSID
            for (i in ssidBytes.indices)
            {
                buff[i + 4] = ssidBytes[i]
            }
            // PASSWORD
            for (i in passwordBytes.indices)
            {
                buff[i + 4 + ssidBytes.size] = passwordBytes[i]
            }
            // CAPABILITIES
            var capa = 3
            if (capabilities.contains("WPA2")) {
                capa = 3
            }
            else if (capabilities.contains("WPA")) { // WPA-PSK
                capa = 2
            }
            else if (capabilities.contains("WEP")) {
                capa = 1
            }
            buff[ssidBytes.size + 4 + passwordBytes.size] = capa.toByte()
            buff[ssidBytes.size + 4 + passwordBytes.size + 1] = 0x40
            // String(buff) decodes the bytes with the platform default charset before they are
            // handed to sendMessage.
            val str = String(buff)
            // the packet holds the Wi-Fi password, so only its size is logged
            Log.d("GasLockRegister", ">>>>   ${buff.size} bytes")
            // 2. 연결된 디바이스에 기기 등록 패킷 전송
            if (mTcpClient != null) {
                showPercent(75)
                val handler = Handler()
                // the wait and the write run off the main thread, which keeps drawing meanwhile
                Thread {
                    // This sleep runs on the worker thread, so the UI stays responsive during the
                    // 2 s wait.
                    Thread.sleep(2000)
                    mTcpClient!!.sendMessage(str)
                    // The handler was created on the main thread, so this check runs there, 7000
                    // ms after the write.
                    handler.postDelayed({
                        // This fails only if no message arrived and the user is still on the page.
                        // The dialog replaces the reply in signalling the result.
                        if(!mIsRecvResult && view != null) {
                            mIsSuccess = false
                            showPercent(100)
                            (activity as GasLockRegisterActivity).setEnabledButtonNext(true)
                            // Alert Dialog 노출
                            val dialog = CustomAlertDialog(context!!, false, "", "기기 등록이 완료되지 않았습니다.\n확인 후 다시 시도해주세요. (1)")
                            dialog.show()
                            // "Later" closes the whole activity, while "Retry" asks the activity
                            // to restart the wizard through init().
                            dialog.setNegativeListener(View.OnClickListener {
                                dialog.dismiss()
                                activity!!.finish()
                            })
                            dialog.setPositiveListener(View.OnClickListener {
                                dialog.dismiss()
                                (activity as GasLockRegisterActivity).init()
                            })
                            dialog.setNegativeCaption("나중에")
                            dialog.setPositiveCaption("다시 시도")
                        }
                    }, 7000)
                }.start()
            }
            else {
                // This runs when ConnectTask has not yet created the client. The failure is shown
                // immediately, with the same dialog as the timeout except for its (2) marker.
                mIsSuccess = false
                showPercent(100)
                (activity as GasLockRegisterActivity).setEnabledButtonNext(true)
                // Alert Dialog 노출
                val dialog = CustomAlertDialog(context!!, false, "", "기기 등록이 완료되지 않았습니다.\n확인 후 다시 시도해주세요. (2)")
                dialog.show()
                dialog.setNegativeListener(View.OnClickListener {
                    dialog.dismiss()
                    activity!!.finish()
                })
                dialog.setPositiveListener(View.OnClickListener {
                    dialog.dismiss()
                    (activity as GasLockRegisterActivity).init()
                })
                dialog.setNegativeCaption("나중에")
                dialog.setPositiveCaption("다시 시도")
            }
        } catch (ex: UnsupportedEncodingException) {
            ex.printStackTrace()
        }
    }
}
