/*
 * Shows the signup-complete screen, and the OK button moves on to MainActivity.
 */
package com.valdafen.bipf.ui.signup

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.R

class SignupCompleteActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_complete)

        findViewById<Button>(R.id.buttonOk).setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                startMainActivity()
            }
        })
    }

    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // If MainActivity is already in the task, the activities above it are cleared instead of a
        // second copy being stacked; finish closes this screen either way.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }
}
