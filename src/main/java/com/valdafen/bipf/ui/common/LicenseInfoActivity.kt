/*
 * Shows a fixed layout and closes itself when the layout's back button is tapped; it reads no
 * extras and keeps no state.
 */
package com.valdafen.bipf.ui.common

import android.os.Bundle
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.valdafen.bipf.R

/**
 * Licences of the libraries the app ships; the text is in the layout.
 */
class LicenseInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license_info)
        findViewById<ImageButton>(R.id.buttonPrev).setOnClickListener { finish() }
    }
}
