package com.ixrivan.dispatch

import android.os.Handler
import android.webkit.WebView

import androidx.compose.runtime.MutableState

// Keeps promoting the RTC surfaces every 1.5 s for as long as this web view is the current one.
class RtcPromoter(
    private val web: RtcWebView,
    private val mainHandler: Handler,
    private val rtcView: MutableState<WebView?>,
) : Runnable {
    override fun run() {
        // Identity check: once another web view is current, the chain stops because nothing is
        // reposted.
        if (rtcView.value !== web) return
        promoteRtcSurfaces(web)
        // Reposts itself, so each run schedules exactly one more, 1500 ms later.
        mainHandler.postDelayed(this, 1500)
    }
}
