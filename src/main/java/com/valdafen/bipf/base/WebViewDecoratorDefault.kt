/*
 * Applies the baseline WebView setup while wrapping another decorator. It hides the scrollbars,
 * turns on JavaScript and DOM storage, scales the page to fit, swallows long presses and installs
 * the JavaScript bridge. Every layer mutates the same WebView instance, so the settings from
 * stacked decorators add up.
 */
package com.valdafen.bipf.base

import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

class WebViewDecoratorDefault(_webViewDecorator: IWebViewDecorator) : WebViewDecorator(_webViewDecorator.getWebView()) {
    init {
        mWebView.isHorizontalScrollBarEnabled = false
        mWebView.isVerticalScrollBarEnabled = false
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
        mWebView.isScrollbarFadingEnabled = true
        mWebView.settings.defaultTextEncodingName = "UTF-8"
        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.setBuiltInZoomControls(false)
        mWebView.settings.setSupportZoom(true)
        // Together with useWideViewPort, a 1% initial scale lets the WebView zoom the page out to
        // fit the screen width.
        mWebView.setInitialScale(1)
        mWebView.settings.useWideViewPort = true
        mWebView.settings.domStorageEnabled = true
        mWebView.settings.textZoom = 100
        mWebView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        mWebView.webViewClient = object : WebViewClient() {
            // Returning false makes the WebView itself load every URL it navigates to.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }
        }
        mWebView.setOnLongClickListener(object : View.OnLongClickListener {
            // Returning true consumes the long press, so text selection and the context menu never
            // appear.
            override fun onLongClick(view: View): Boolean {
                return true
            }
        })
        mWebView.isHapticFeedbackEnabled = false
        mWebView.isLongClickable = false
        // Each wrap creates a new WebAppInterface, which registers itself with the mediator. Page
        // JavaScript reaches it as window.bipfInterface.
        mWebView.addJavascriptInterface(WebAppInterface(), "bipfInterface");

    }
}
