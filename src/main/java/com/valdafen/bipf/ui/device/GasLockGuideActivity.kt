/*
 * Shows a static gas-lock guide whose close and confirm buttons both just finish the activity,
 * setting no result.
 */
package com.valdafen.bipf.ui.device

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.valdafen.bipf.R

import kotlinx.android.synthetic.main.activity_gas_lock_guide.*

class GasLockGuideActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gas_lock_guide)

        //X 버튼
        imageButtonClose.setOnClickListener {
            finish()
        }

        //확인 버튼
        buttonOk.setOnClickListener {
            finish()
        }
    }
}
