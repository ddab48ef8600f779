/*
 * Keeps the WebView and logo layout that the fragment assigns and forwards navigation calls to the
 * WebView. Each forwarding method checks isInitialized first, so it does nothing until the
 * fragment stores a WebView, and canGoBack then returns false.
 */
package com.valdafen.bipf.ui.webui

import android.webkit.WebView
import android.widget.LinearLayout
import androidx.lifecycle.ViewModel

class WebviewViewModel : ViewModel() {
    lateinit var webview: WebView
    lateinit var linearLayoutLogo: LinearLayout

    override fun onCleared() {
        super.onCleared()
    }

    fun canGoBack(): Boolean {
        if (::webview.isInitialized) {
            return webview.canGoBack()
        }
        return false
    }

    fun goBack() {
        if (::webview.isInitialized) {
            webview.goBack()
        }
    }

    fun loadUrl(url: String) {
        if (::webview.isInitialized) {
            webview.loadUrl(url)
        }
    }

    fun clearHistory() {
        if (::webview.isInitialized) {
            webview.clearHistory()
        }
    }

    /**
     * Gives an empty string when the WebView has no URL yet, and reads webview directly, so the
     * fragment must have assigned it first.
     */
    val currentURL: String
        get() = webview.url ?: ""

    val serverURL: String
        get() = "https://service.example/static/userapp/"
}
