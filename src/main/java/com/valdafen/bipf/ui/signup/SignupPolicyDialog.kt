/*
 * Shows a dimmed, full-width dialog with underlined links that open the terms and privacy screens,
 * plus a positive button (shown) and a negative button (hidden) by default. Callers attach button
 * actions through setPositiveListener and setNegativeListener. Both look up views from the layout
 * that onCreate sets, so they must be called after show() has run onCreate.
 */
package com.valdafen.bipf.ui.signup

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import com.valdafen.bipf.R
import com.valdafen.bipf.ui.common.PolicyPrivateActivity
import com.valdafen.bipf.ui.common.PolicyTermsActivity

class SignupPolicyDialog: Dialog {

    /**
     * The flag controls whether Back or an outside touch dismisses the dialog.
     */
    constructor(context: Context, cancelable: Boolean) : super(context) {
        setCancelable(cancelable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh LayoutParams replaces the window's attributes, leaving only the 0.8 dim and full
        // width set here.
        val lpWindow = WindowManager.LayoutParams()
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        lpWindow.dimAmount = 0.8f
        lpWindow.width = WindowManager.LayoutParams.MATCH_PARENT
        window!!.attributes = lpWindow

        setContentView(R.layout.dialog_signup_policy)

        findViewById<Button>(R.id.buttonNegative)
            .setVisibility(View.GONE)
        findViewById<Button>(R.id.buttonPositive)
            .setVisibility(View.VISIBLE)


        // OR keeps the view's existing paint flags and adds the underline.
        findViewById<TextView>(R.id.textViewTerms).setPaintFlags(findViewById<TextView>(R.id.textViewTerms).getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG);
        findViewById<TextView>(R.id.textViewPolicy).setPaintFlags(findViewById<TextView>(R.id.textViewPolicy).getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG);

        findViewById<TextView>(R.id.textViewTerms).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Opens from the dialog's context; the dialog stays open underneath.
                val intent = Intent(context, PolicyTermsActivity::class.java)
                context.startActivity(intent)
            }
        })
        findViewById<TextView>(R.id.textViewPolicy).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(context, PolicyPrivateActivity::class.java)
                context.startActivity(intent)
            }
        })
    }

    /**
     * A null listener hides the button and clears its handler, and a non-null one shows it,
     * overriding the default set in onCreate.
     */
    fun setPositiveListener(listener: View.OnClickListener?) {
        if (listener == null) {
            findViewById<Button>(R.id.buttonPositive)
                .setVisibility(View.GONE)
        } else {
            findViewById<Button>(R.id.buttonPositive)
                .setVisibility(View.VISIBLE)
        }
        findViewById<Button>(R.id.buttonPositive)
            .setOnClickListener(listener)
    }

    /**
     * Same rule as setPositiveListener, applied to the negative button.
     */
    fun setNegativeListener(listener: View.OnClickListener?) {
        if (listener == null) {
            findViewById<Button>(R.id.buttonNegative)
                .setVisibility(View.GONE)
        } else {
            findViewById<Button>(R.id.buttonNegative)
                .setVisibility(View.VISIBLE)
        }
        findViewById<Button>(R.id.buttonNegative)
            .setOnClickListener(listener)
    }
}
