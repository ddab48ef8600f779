/*
 * Base decorator that only holds the wrapped WebView and returns it.
 */
package com.valdafen.bipf.base

import android.webkit.WebView

open class WebViewDecorator(_webView: WebView): IWebViewDecorator {
    val mWebView = _webView
    override fun getWebView(): WebView {
        return mWebView
    }
}
