/*
 * Shows a static service-information layout. Its close button calls finish(), returning to the
 * screen underneath, such as WelcomeActivity, which opens it without finishing itself.
 */
package com.valdafen.bipf.ui.startup

import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

import com.valdafen.bipf.R

class WelcomeServiceInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome_service_info)

        findViewById<ImageButton>(R.id.imageButtonClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }
}
