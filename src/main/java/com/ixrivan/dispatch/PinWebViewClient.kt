/*
 * WebView client that pushes pins when a page finishes, then again 280 ms later after resizing the
 * page's map.
 */
package com.ixrivan.dispatch

import android.webkit.WebView
import android.webkit.WebViewClient

class PinWebViewClient(private val webView: WebView) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        pushPins(webView)
        view?.postDelayed({
            view.evaluateJavascript("try{if(window.map){window.map.invalidateSize(true);}}catch(e){}", null)
            pushPins(webView)
        }, 280)
    }
}
