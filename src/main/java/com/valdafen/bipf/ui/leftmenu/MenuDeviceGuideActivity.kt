/*
 * Shows a menu of device guides. Back closes the screen. The gas-lock and motion rows each open
 * their own guide screen on top of this one. The air and noise rows only show a fixed toast.
 */
package com.valdafen.bipf.ui.leftmenu

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.valdafen.bipf.R
import com.valdafen.bipf.extension.toast
import com.valdafen.bipf.ui.device.GasLockUseGuideActivity
import com.valdafen.bipf.ui.device.MotionUseGuideActivity

import kotlinx.android.synthetic.main.activity_menu_device_guide.*

class MenuDeviceGuideActivity : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_menu_device_guide)
		initListeners()
	}

	private fun initListeners()
	{
		buttonPrev.setOnClickListener {
			finish()
		}

        linearLayoutGasLock.setOnClickListener {
            // The guide screen stacks above this one, so finishing it returns here.
            val intent = Intent(this, GasLockUseGuideActivity::class.java)
			startActivity(intent)
        }

        linearLayoutMotion.setOnClickListener {
            val intent = Intent(this, MotionUseGuideActivity::class.java)
			startActivity(intent)
        }

        linearLayoutAir.setOnClickListener {
			toast("가이드 준비 중입니다.")
        }

        linearLayoutNoise.setOnClickListener {
			toast("가이드 준비 중입니다.")
        }
	}
}
