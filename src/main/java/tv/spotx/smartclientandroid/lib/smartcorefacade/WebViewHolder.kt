package tv.spotx.smartclientandroid.lib.smartcorefacade

import android.content.Context
import android.webkit.WebView

import org.koin.core.get

import tv.spotx.smartclientandroid.lib.di.IKoinDi

interface IWebViewHolder {
    val webView: WebView
}

/**
 * Holds the WebView the core runs in. It is made at first read, which [WebViewController] does on
 * the main thread, with JavaScript on and the facade as its JavaScript interface.
 */
class WebViewHolder(koinDi: IKoinDi) : IWebViewHolder, IKoinDi by koinDi {
    override val webView: WebView by lazy {
        WebView(get<Context>()).apply {
            settings.javaScriptEnabled = true
            addJavascriptInterface(get<SmartCoreJsInterface>(), JS_INTERFACE_NAME)
        }
    }

    private companion object {
        const val JS_INTERFACE_NAME = "SxSmartClient"
    }
}
