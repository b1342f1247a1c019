/*
 * Tears down an RTC WebView when its Compose effect is disposed. It cancels the pending promoter
 * callback, clears the shared rtcView slot if that slot still holds this view, and then blanks,
 * detaches and destroys the view, ignoring errors.
 */
package com.ixrivan.dispatch

import android.os.Handler
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class WebViewDisposable(
    private val mainHandler: Handler,
    private val promoter: Runnable,
    private val web: RtcWebView,
    private val root: ViewGroup,
    private val rtcView: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        mainHandler.removeCallbacks(promoter)
        // The identity check leaves alone a newer view that a later effect has already stored.
        if (rtcView.value === web) rtcView.value = null
        try {
            web.stopLoading()
            web.loadUrl("about:blank")
            root.removeView(web)
            web.destroy()
        } catch (e: Exception) {
        }
    }
}
