/*
 * Shows a screen with a back button and a text view that is filled asynchronously with HTML from
 * getApiPrivate. The view starts empty and stays empty when the request fails or the body is
 * absent. Otherwise the contents are rendered as HTML, using the mode-flagged fromHtml overload on
 * API 24 and later.
 */
package com.valdafen.bipf.ui.common

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.data.ModelPrivate
import com.valdafen.bipf.net.IoTService
import com.valdafen.bipf.net.IoTServiceFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PolicyPrivateActivity : AppCompatActivity() {
    private val service: IoTService = IoTServiceFactory.get()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy_private)
        findViewById<ImageButton>(R.id.buttonPrev).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) { finish() }
        })
        findViewById<TextView>(R.id.textViewContent).text = ""
        // enqueue runs the request off the main thread, and Retrofit on Android delivers these
        // callbacks on the main thread, so they can update the views directly.
        service.getApiPrivate().enqueue(object : Callback<ModelPrivate> {
            override fun onFailure(call: Call<ModelPrivate>, t: Throwable) {
                findViewById<TextView>(R.id.textViewContent).text = ""
            }
            override fun onResponse(call: Call<ModelPrivate>, response: Response<ModelPrivate>) {
                val content: String = response.body()?.contents ?: ""
                // The single-argument fromHtml is the only one available below API 24, so the
                // version check picks the overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    findViewById<TextView>(R.id.textViewContent).text = Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT)
                }
                else {
                    findViewById<TextView>(R.id.textViewContent).text = Html.fromHtml(content)
                }
            }
        })
    }
}
