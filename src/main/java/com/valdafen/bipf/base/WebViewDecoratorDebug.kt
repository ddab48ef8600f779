/*
 * Wraps a decorator and turns on remote debugging for every WebView in the app process.
 */
package com.valdafen.bipf.base

import android.webkit.WebView

class WebViewDecoratorDebug(_webViewDecorator: IWebViewDecorator)
    : WebViewDecorator(_webViewDecorator.getWebView()){
    init {
        WebView.setWebContentsDebuggingEnabled(true);
    }

}
