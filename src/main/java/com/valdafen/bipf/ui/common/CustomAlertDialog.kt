/*
 * Shows a single-message alert dialog with an optional title and up to two buttons, built from a
 * fixed layout. The constructor only stores the text and the cancelable flag; the views are filled
 * in onCreate, so the listener and caption setters work only after the dialog has been created,
 * usually by show(). A shared companion reference tracks the most recently created dialog so that
 * a new one can close it.
 */
package com.valdafen.bipf.ui.common

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.valdafen.bipf.R

class CustomAlertDialog(context: Context, cancelable: Boolean, title: String, message: String) : Dialog(context){
    private val mTitle = title
    private val mMessage = message

    init {
        setCancelable(cancelable)
    }

    companion object {
        /**
         * Holds the last dialog whose onCreate ran, and stays set after that dialog is dismissed.
         */
        var mAlertDialog: CustomAlertDialog? = null
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only one alert is shown at a time: close the previously created one
        if (mAlertDialog != null) {
            mAlertDialog!!.dismiss()
        }

        // A fresh set of attributes replaces the window's own: the content behind is dimmed to 0.8
        // and the dialog spans the full width.
        val wmlp = WindowManager.LayoutParams().apply {
            flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
            dimAmount = 0.8f
            width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        window!!.attributes = wmlp

        setContentView(R.layout.dialog_custom_alert)
        findViewById<TextView>(R.id.textViewTitle).text = mTitle

        if(findViewById<TextView>(R.id.textViewTitle).text == "") {
            findViewById<TextView>(R.id.textViewTitle).visibility = View.GONE
        }

        findViewById<TextView>(R.id.textViewMessage).text = mMessage

        // By default only the positive button shows; calling setNegativeListener with a non-null
        // listener reveals the negative one.
        findViewById<Button>(R.id.buttonNegative).visibility = View.GONE
        findViewById<Button>(R.id.buttonPositive).visibility = View.VISIBLE

        mAlertDialog = this
    }

    /**
     * A null listener hides the button, and any other listener shows it and attaches to it.
     */
    fun setPositiveListener(listener: View.OnClickListener?) {
        if (listener == null) {
            findViewById<Button>(R.id.buttonPositive).visibility = View.GONE
        }
        else {
            findViewById<Button>(R.id.buttonPositive).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.buttonPositive).setOnClickListener(listener)
    }

    fun setNegativeListener(listener: View.OnClickListener?) {
        if (listener == null) {
            findViewById<Button>(R.id.buttonNegative).visibility = View.GONE
        }
        else {
            findViewById<Button>(R.id.buttonNegative).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.buttonNegative).setOnClickListener(listener)
    }

    fun setPositiveCaption(text: String) {
        findViewById<Button>(R.id.buttonPositive).text = text
    }
    fun setNegativeCaption(text: String) {
        findViewById<Button>(R.id.buttonNegative).text = text
    }

}
