/*
 * Shows a notice that arrives as an HTML string in the "notice" extra, in a WebView with zoom
 * controls. If the extra is missing, nothing is loaded and only the back button works.
 */
package com.valdafen.bipf.ui.notice

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.valdafen.bipf.R

import kotlinx.android.synthetic.main.activity_notice_detail.*

class NoticeDetailActivity : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_notice_detail)
		getIntent().getStringExtra("notice")?.let {
			webViewNotice.loadDataWithBaseURL(null, it, "text/html", "UTF-8", null);
			webViewNotice.settings.apply {
                builtInZoomControls = true
            }
        }

		buttonPrev.setOnClickListener {
			finish()
		}
	}
}
