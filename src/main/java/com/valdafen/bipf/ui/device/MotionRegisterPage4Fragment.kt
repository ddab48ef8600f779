/*
 * Runs the final step of the motion device registration wizard: it sends the stored Wi-Fi SSID and
 * password to the device through MotionService and shows the progress and the outcome. Once the
 * view exists, the host's Next button is disabled. send() sets the progress to 0 and enqueues
 * getApConnect. Either callback sets mIsSuccess before calling showPercent(100), which reads that
 * flag to choose the final texts, and then re-enables Next. A reply other than "Reset", or a
 * failed request, also opens a dialog whose buttons either finish the activity or call the host's
 * init() to start over.
 */
package com.valdafen.bipf.ui.device

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.budiyev.android.circularprogressbar.CircularProgressBar
import com.valdafen.bipf.R
import com.valdafen.bipf.data.WifiInfo
import com.valdafen.bipf.extension.toast
import com.valdafen.bipf.net.MotionService
import com.valdafen.bipf.net.MotionServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog
import kotlin.jvm.JvmStatic
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [MotionRegisterPage4Fragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */

@Suppress("NAME_SHADOWING")
class MotionRegisterPage4Fragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Created when the fragment is constructed, so every send() call uses this same service
     * instance.
     */
    private var service: MotionService = MotionServiceFactory.get()
    private var mIsRecvResult: Boolean = false
    /**
     * Outcome of the last request; showPercent reads it when given 100, so each callback assigns
     * it before that call.
     */
    private var mIsSuccess: Boolean = false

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
        return inflater.inflate(R.layout.fragment_motion_register_page4, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MotionRegisterActivity).setEnabledButtonNext(false)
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

    /**
     * Can be implemented by the host activity to receive interaction
     * events from this fragment.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * Shows 0% and then issues the request asynchronously; the result arrives in one of the two
     * callbacks below, never on return from this method.
     */
    fun send() {
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        // showPercent dereferences view!!, so send() must only be called after onViewCreated and
        // before the view is destroyed.
        showPercent(0)

        // Credentials come from the shared WifiInfo object, so earlier wizard pages must have
        // filled it before this call.
        val call:Call<String> = service.getApConnect(WifiInfo.ssid, WifiInfo.password)

        call.enqueue(object:Callback<String> {
            override fun onResponse(call:Call<String>, response:Response<String>) {
                // The user has left the wizard: nothing is left to show.
                if (view == null) return
                var body = response.body()

                // A missing body is treated as an empty string, which then fails the "Reset" test
                // and takes the failure branch.
                if(body == null) body = ""

                // Trimming lets a reply such as "Reset" followed by a newline or spaces still
                // count as success.
                body = body.trim()

                // Only the exact text "Reset" means success; any other reply, including an empty
                // one, opens the retry dialog.
                if (body == "Reset") {
                    mIsSuccess = true

                    showPercent(100)

                    mIsRecvResult = true
                    context!!.toast("기기 등록이 완료되었습니다.")
                    (activity as MotionRegisterActivity).setEnabledButtonNext(true)
                }else {
                    mIsSuccess = false

                    showPercent(100)
                    (activity as MotionRegisterActivity).setEnabledButtonNext(true)


                    // The "(1)" suffix marks a failure that came with a device reply, unlike "(2)"
                    // in onFailure where no reply arrived.
                    val dialog =
                        CustomAlertDialog(context!!, false, "","기기 등록이 완료되지 않았습니다.\n확인 후 다시 시도해주세요. (1)")
                    dialog.show()

                    dialog.setNegativeListener(object: View.OnClickListener {
                        override fun onClick(v:View) {
                            dialog.dismiss()
                            // Giving up closes the whole host activity and leaves the wizard.
                            activity!!.finish()
                        }
                    })

                    dialog.setPositiveListener(object: View.OnClickListener {
                        override fun onClick(v:View) {
                            dialog.dismiss()
                            (activity as MotionRegisterActivity).init()
                        }
                    })

                    dialog.setNegativeCaption("나중에")
                    dialog.setPositiveCaption("다시 시도")

                }
            }

            // Runs when no HTTP response was received, for example when the device could not be
            // reached; the recovery dialog matches the one in onResponse.
            override fun onFailure(call:Call<String>, t:Throwable) {
                if (view == null) return
                mIsSuccess = false

                showPercent(100)
                (activity as MotionRegisterActivity).setEnabledButtonNext(true)


                val dialog =
                    CustomAlertDialog(context!!, false, "","기기 등록이 완료되지 않았습니다.\n확인 후 다시 시도해주세요. (2)")
                dialog.show()

                dialog.setNegativeListener(object: View.OnClickListener {
                    override fun onClick(v:View) {
                        dialog.dismiss()
                        activity!!.finish()
                    }
                })

                dialog.setPositiveListener(object: View.OnClickListener {
                    override fun onClick(v:View) {
                        dialog.dismiss()
                        (activity as MotionRegisterActivity).init()
                    }
                })

                dialog.setNegativeCaption("나중에")
                dialog.setPositiveCaption("다시 시도")
            }
        })
    }

    /**
     * Moves the circular bar and the percent label to value; for example, showPercent(0) shows
     * "0%". Only at exactly 100 are the texts also swapped: success rewrites the title and message
     * and clears both descriptions, while failure changes only the message.
     */
    private fun showPercent(value:Int) {
        val pb = view!!.findViewById<CircularProgressBar>(R.id.progressBar)
        pb.setProgress(value.toFloat())
        var tv = view!!.findViewById<TextView>(R.id.textViewPercent)
        tv.setText(value.toString() + "%")

        if (value == 100) {
            if (mIsSuccess) {
                tv = view!!.findViewById(R.id.textViewTitle)
                tv.setText("연결 완료")

                tv = view!!.findViewById(R.id.textViewDesc1)
                tv.setText("")

                tv = view!!.findViewById(R.id.textViewDesc2)
                tv.setText("")

                tv = view!!.findViewById(R.id.textViewMessage)
                tv.setText("연결 완료")
            }else {
                tv = view!!.findViewById(R.id.textViewMessage)
                tv.setText("기기 등록을 실패하였습니다.")
            }
        }

    }

    /**
     * newInstance stores param1 and param2 in the arguments Bundle, which the system keeps across
     * re-creation, and onCreate reads them back.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment MotionRegisterPage4Fragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MotionRegisterPage4Fragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
