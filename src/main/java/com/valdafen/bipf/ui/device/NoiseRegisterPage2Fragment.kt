/*
 * Gives the noise registration wizard a page with no code of its own. The layout is inflated
 * without attaching it, because the fragment's container adds the returned view itself.
 */
package com.valdafen.bipf.ui.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.valdafen.bipf.R

/**
 * Static second page: inflates its layout only.
 */
class NoiseRegisterPage2Fragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_noise_register_page2, container, false)
    }
}
