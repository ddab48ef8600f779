/*
 * Shows the first page of the noise-sensor registration wizard by inflating its layout. It holds
 * no state or listeners, and moving past it is left to the host activity's Next button.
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
class NoiseRegisterPage1Fragment : Fragment() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View? {
        return inflater.inflate(R.layout.fragment_noise_register_page1, container, false)
    }
}
