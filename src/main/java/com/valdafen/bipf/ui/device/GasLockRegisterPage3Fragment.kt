/*
 * Third wizard page. It inflates its layout and, once the view exists, calls bindHomeWifi with a
 * callback that re-enables the host's Next button, which the activity disables on arriving at step
 * 3. Optional param1 and param2 arguments are copied into fields in onCreate.
 */
package com.valdafen.bipf.ui.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.valdafen.bipf.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 */
class GasLockRegisterPage3Fragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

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
        return inflater.inflate(R.layout.fragment_gas_lock_register_page_3, container, false)
    }

    /**
     * This runs in onViewCreated because bindHomeWifi receives the inflated view. The cast means
     * this page works only inside GasLockRegisterActivity; any other host makes the callback throw
     * ClassCastException.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindHomeWifi(view) { (activity as GasLockRegisterActivity).setEnabledButtonNext(true) }
    }
}
