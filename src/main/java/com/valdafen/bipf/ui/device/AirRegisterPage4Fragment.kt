/*
 * Runs the last step of the air-device registration wizard. It sends the stored Wi-Fi ssid and
 * password to the device through AirService and shows progress on a circular bar with a percent
 * text. The host AirRegisterActivity's next button is disabled when the view is created and is
 * enabled again once getApConnect answers, whether it succeeds or fails. send starts the request,
 * and its callbacks set mIsSuccess before calling showPercent(100), which reads that flag to
 * choose the final texts. A body of "complete" counts as success; any other body, or a transport
 * failure, opens a retry dialog whose buttons either finish the activity or call its init.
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
import com.valdafen.bipf.net.AirService
import com.valdafen.bipf.net.AirServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Bundle keys written by newInstance and read back in onCreate, so both sides must use the same
 * constants.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [AirRegisterPage4Fragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class AirRegisterPage4Fragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Obtained once when the fragment object is constructed, so every send on this instance goes
     * through the same AirService.
     */
    private var service: AirService = AirServiceFactory.get()
    /**
     * Becomes true only after a "complete" response, and nothing in this class sets it back to
     * false.
     */
    var mIsRecvResult: Boolean = false
    /**
     * showPercent reads this flag only at 100%, so each callback assigns it before calling
     * showPercent(100); in the other order the final texts would reflect the previous attempt.
     */
    var mIsSuccess: Boolean = false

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
        return inflater.inflate(R.layout.fragment_air_register_page4, container, false)
    }

    /**
     * The cast assumes the host is AirRegisterActivity; any other host throws ClassCastException
     * here. The next button stays disabled until one of send's callbacks enables it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AirRegisterActivity).setEnabledButtonNext(false)

    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    /**
     * The listener is kept only when the host implements the interface; otherwise it stays null
     * and onButtonPressed does nothing.
     */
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
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment AirRegisterPage4Fragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            AirRegisterPage4Fragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    /**
     * Shows 0%, reads the Wi-Fi credentials from WifiInfo and queues the request. Retrofit on
     * Android delivers the callbacks on the main thread, which is why they can touch views
     * directly.
     */
    fun send() {

        val policy = StrictMode.ThreadPolicy.Builder()
            .permitAll().build()
        StrictMode.setThreadPolicy(policy)

        showPercent(0)
        val ssid: String = WifiInfo.ssid
        val password: String = WifiInfo.password
        // The call is queued rather than executed, so send returns at once and the outcome arrives
        // later in onFailure or onResponse.
        var call : Call<String> = service.getApConnect(ssid, password)
        call.enqueue(object : Callback<String> {
            override fun onFailure(call: Call<String>, t: Throwable) {
                // The user has left the wizard: nothing is left to show.
                if (view == null) return
                // Set before showPercent(100) so that the failure message is chosen. The dialog
                // text ends in "(2)", which separates a transport failure from the "(1)" case of a
                // response with an unexpected body.
                mIsSuccess = false
                showPercent(100)
                (activity as AirRegisterActivity).setEnabledButtonNext(true)
                val dialog = CustomAlertDialog(
                    context!!,
                    false,
                    "",
                    "기기 등록이 완료되지 않았습니다.\n확인 후 다시 시도해주세요. (2)"
                )

                dialog.show()
                // The negative button closes the whole registration activity, and the positive
                // button hands control back to AirRegisterActivity.init for another attempt.
                dialog.setNegativeListener(object: View.OnClickListener {
                    override fun onClick(p0: View?) {
                        dialog.dismiss()
                        activity!!.finish()
                    }
                })
                dialog.setPositiveListener(object: View.OnClickListener {
                    override fun onClick(p0: View?) {
                        dialog.dismiss()
                        (activity as AirRegisterActivity).init()
                    }
                })
                dialog.setNegativeCaption("나중에")
                dialog.setPositiveCaption("다시 시도")

            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                // The user may have left while the request was in flight. showPercent calls
                // requireView, which throws IllegalStateException when there is no view, so the
                // callback returns early.
                if (view == null) return
                // Retrofit returns a null body for unsuccessful HTTP responses; turning that into
                // "" sends it into the failure branch.
                var result : String = response.body() ?: ""
                // Surrounding whitespace is ignored, so "complete\n" succeeds, but the match is
                // case-sensitive, so "Complete" fails.
                if (result.trim() == "complete") { //성공
                    mIsSuccess = true
                    showPercent(100)
                    mIsRecvResult = true
                    context!!.toast("기기 등록이 완료되었습니다.")

                    (activity as AirRegisterActivity).setEnabledButtonNext(true)
                } else { //실패
                    mIsSuccess = false
                    showPercent(100)
                    (activity as AirRegisterActivity).setEnabledButtonNext(true)
                    val dialog = CustomAlertDialog(
                        context!!,
                        false,
                        "",
                        "기기 등록이 완료되지 않았습니다.\n확인 후 다시 시도해주세요. (1)"
                    )

                    dialog.show()
                    dialog.setNegativeListener(object: View.OnClickListener {
                        override fun onClick(p0: View?) {
                            dialog.dismiss()
                            activity!!.finish()
                        }
                    })
                    dialog.setPositiveListener(object: View.OnClickListener {
                        override fun onClick(p0: View?) {
                            dialog.dismiss()
                            (activity as AirRegisterActivity).init()
                        }
                    })
                    dialog.setNegativeCaption("나중에")
                    dialog.setPositiveCaption("다시 시도")
                }
            }
        })
    }

    /**
     * Looks the views up on every call through requireView, so it must only run while the view
     * exists. For example, showPercent(0) sets the bar to 0 and the text to "0%". Only 100 also
     * changes the title and message, with mIsSuccess deciding which texts appear.
     */
    internal fun showPercent(value: Int) {
        val progressBar: CircularProgressBar = requireView().findViewById(R.id.progressBar)
        progressBar.setProgress(value)

        val textViewPercent: TextView = requireView().findViewById(R.id.textViewPercent)
        textViewPercent.text = value.toString() + "%"


        if (value == 100) {
            // On success both description lines are cleared, and the title and message get the
            // same completion text.
            if (mIsSuccess) {
                val textViewTitle: TextView = requireView().findViewById(R.id.textViewTitle)
                textViewTitle.text = "연결 완료"
                val textViewDesc1: TextView = requireView().findViewById(R.id.textViewDesc1)
                textViewDesc1.text = ""
                val textViewDesc2: TextView = requireView().findViewById(R.id.textViewDesc2)
                textViewDesc2.text = ""
                val textViewMessage: TextView = requireView().findViewById(R.id.textViewMessage)
                textViewMessage.text = "연결 완료"
            } else {
                val textViewMessage: TextView = requireView().findViewById(R.id.textViewMessage)
                textViewMessage.text = "기기 등록을 실패하였습니다."
            }

        }

    }


}
