/*
 * Inflates the wizard's third layout and hands the view to bindHomeWifi. The lambda it passes
 * enables the activity's next button each time bindHomeWifi invokes it.
 */
package com.valdafen.bipf.ui.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.valdafen.bipf.R

/**
 * Third page: the home Wi-Fi that the sensor is to join.
 */
class NoiseRegisterPage3Fragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_noise_register_page3, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if this page is hosted by any activity other than NoiseRegisterActivity.
        bindHomeWifi(view) { (activity as NoiseRegisterActivity).setEnabledButtonNext(true) }
    }
}
