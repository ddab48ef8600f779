package com.valdafen.bipf.ui.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.valdafen.bipf.R

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
/**
 * Argument keys are shared by newInstance and onCreate and must stay equal.
 */
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [MotionRegisterPage1Fragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class MotionRegisterPage1Fragment : Fragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    /**
     * Both stay null when the fragment is built with the no-argument constructor, as the
     * registration activity does.
     */
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments is null unless newInstance was used, so nothing is read then.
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
        return inflater.inflate(R.layout.fragment_register_motion_page1, container, false)
    }

    /**
     * Arguments set through the Bundle survive the fragment being recreated by the fragment
     * manager.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment MotionRegisterPage1Fragment.
         */
        // TODO: Rename and change types and number of parameters
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                MotionRegisterPage1Fragment().apply {
                    // Must be set before the fragment is attached, so onCreate can see them.
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
