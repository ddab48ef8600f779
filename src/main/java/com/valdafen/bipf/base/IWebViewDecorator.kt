/*
 * Gives access to the WebView that a chain of decorators configures in turn.
 */
package com.valdafen.bipf.base

import android.webkit.WebView

interface IWebViewDecorator {
    fun getWebView():WebView
}
