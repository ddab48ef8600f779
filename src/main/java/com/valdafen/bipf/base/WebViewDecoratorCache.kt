/*
 * Wraps another decorator's WebView and turns caching off, so every load goes to the network.
 */
package com.valdafen.bipf.base

import android.webkit.WebSettings

class WebViewDecoratorCache(_webViewDecorator : IWebViewDecorator): WebViewDecorator(_webViewDecorator.getWebView()) {
    init {
        mWebView.settings.setAppCacheEnabled(false)
        mWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }
}
