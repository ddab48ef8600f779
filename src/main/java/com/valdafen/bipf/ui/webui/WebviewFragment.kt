/*
 * Shows a web page inside a WebView for the activity. Once the activity exists, the fragment wraps
 * the layout's WebView in a chain of decorators and stores the result in the activity-scoped view
 * model. It then shows loading through the mediator and loads the server URL. The WebView must be
 * stored before loadUrl is called, because loadUrl does nothing while the view model has no
 * WebView.
 */
package com.valdafen.bipf.ui.webui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.valdafen.bipf.R
import com.valdafen.bipf.base.MainMediator
import com.valdafen.bipf.base.WebViewDecorator
import com.valdafen.bipf.base.WebViewDecoratorCache
import com.valdafen.bipf.base.WebViewDecoratorDebug
import com.valdafen.bipf.base.WebViewDecoratorDefault

class WebviewFragment : Fragment() {

    private var mMediator: MainMediator = MainMediator

    private lateinit var viewModel: WebviewViewModel

    companion object {
        fun newInstance() = WebviewFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.webview_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // ViewModelProviders.of(activity!!)로 호출하면 액티비티 범위의 WebviewViewModel 인스턴스를 가져옴.
        viewModel = ViewModelProviders.of(activity!!).get(WebviewViewModel::class.java)

        mMediator.showLoading(activity!!)

        var webview = view!!.findViewById<WebView>(R.id.webView)
        // The decorators nest with WebViewDecorator innermost and WebViewDecoratorDebug outermost,
        // and the WebView is read back from the outermost one.
        webview = WebViewDecoratorDebug(WebViewDecoratorDefault(WebViewDecoratorCache(WebViewDecorator(webview)))).getWebView()
        viewModel.webview = webview


        viewModel.loadUrl(viewModel.serverURL)
        // The logo layout is stored only after loading has started.
        viewModel.linearLayoutLogo = view!!.findViewById(R.id.linearLayoutLogo)

    }


}
