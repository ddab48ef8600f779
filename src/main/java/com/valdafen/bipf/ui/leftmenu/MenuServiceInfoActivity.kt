/*
 * Shows which service tier the user has by switching the label text and the illustration on
 * UserInfo.type_service. The label is then underlined, and back closes the screen.
 */
package com.valdafen.bipf.ui.leftmenu

import android.graphics.Paint
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.valdafen.bipf.R
import com.valdafen.bipf.data.UserInfo

import kotlinx.android.synthetic.main.activity_menu_service_info.*

class MenuServiceInfoActivity : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_menu_service_info)
		buttonPrev.setOnClickListener {
			finish()
		}


		// 서비스 구분 표시 
        if (UserInfo.type_service == "프리미엄") {
            textViewServiceType.text = "프리미엄 서비스"
            imageViewServiceType.setImageResource(R.drawable.img_serviceinfo_illust_01)
        }
        else {
            // Every other value, including an empty one, falls through to the basic tier.
            textViewServiceType.text = "보급형 서비스"
            imageViewServiceType.setImageResource(R.drawable.img_serviceinfo_illust_02)
        }

		// 밑줄 표시
        textViewServiceType.paintFlags = textViewServiceType.paintFlags or Paint.UNDERLINE_TEXT_FLAG
	}
}
