/*
 * Receives JSON event strings from the call page's JavaScript and applies each on the main handler
 * to Compose state shared with the caller, mainly the hint text and the ready and ringing flags.
 * Events that signal a live call hand off to enterTalk. An ended event leads to forceLeaveCall
 * unless it is a busy or peer-left notice that arrives before media is live. An accept recorded in
 * pendingAccept is replayed when ready or ringing arrives.
 */
package com.ixrivan.dispatch

import android.content.Context
import android.os.Handler
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class RtcJsBridge(
    private val mainHandler: Handler,
    private val me: String,
    private val peer: String,
    private val ctx: Context,
    private val rtcHint: MutableState<String>,
    private val phase: MutableState<String>,
    private val seconds: MutableIntState,
    private val mediaLive: MutableState<Boolean>,
    private val rtcView: MutableState<WebView?>,
    private val rtcReady: MutableState<Boolean>,
    private val pendingAccept: MutableState<Boolean>,
    private val rtcRinging: MutableState<Boolean>,
    private val leaving: AtomicBoolean,
    private val callId: MutableIntState,
    private val scope: CoroutineScope,
    private val onBack: () -> Unit,
    private val api: Api,
) {
    /**
     * WebView calls this from page JavaScript on a background thread, not the main thread, so
     * every state write is posted to mainHandler.
     */
    @JavascriptInterface
    fun onRtc(raw: String) {
        mainHandler.post {
            // Malformed JSON drops the event, and a missing type reads as an empty string that
            // matches no branch.
            val j = runCatching { JSONObject(raw) }.getOrNull() ?: return@post
            when (j.optString("type")) {
                "ready" -> {
                    rtcReady.value = true
                    rtcHint.value = "信令就绪 · $me"
                    // Replays an accept that was requested before signalling was ready;
                    // pendingAccept itself is not cleared here.
                    if (pendingAccept.value) runAcceptJs(mainHandler, rtcView)
                }
                "calling" -> rtcHint.value = "正在呼叫 $peer"
                "ringing" -> {
                    rtcRinging.value = true
                    // optString gives an empty string for a missing field, so the hint falls back
                    // to peer.
                    val from = j.optString("from").ifBlank { peer }
                    rtcHint.value = "$from 来电"
                    if (pendingAccept.value) runAcceptJs(mainHandler, rtcView)
                }
                "accepted" -> {
                    rtcHint.value = "已接听，建立媒体…"
                    forcePlayVideos(mainHandler, rtcView)
                }
                "status" -> {
                    val text = j.optString("text")
                    // The hint is capped at 56 characters, so an 80-character status shows only
                    // its first 56.
                    rtcHint.value = text.take(56)
                    val isVideoLive = text.contains("已收到对方画面")
                    val isTalking = text == "通话中" || text.startsWith("通话中 · 双方")
                    if (isVideoLive || isTalking) {
                        // A received-video status is shown as a fixed label, while a talking
                        // status passes its own text through.
                        enterTalk(
                            phase, seconds, mediaLive, rtcHint, mainHandler, rtcView,
                            if (isVideoLive) "通话中 · 已收到电脑画面" else text,
                        )
                        forcePlayVideos(mainHandler, rtcView)
                    }
                }
                "in-call" -> {
                    enterTalk(phase, seconds, mediaLive, rtcHint, mainHandler, rtcView, "通话中 · 双方画面")
                }
                "debug" -> {
                    val text = j.optString("text")
                    if (
                        text.contains("ice-state") || text.contains("conn-state") ||
                        text.contains("ice-restart") || text.contains("stats")
                    ) {
                        // Only ICE, connection and stats debug lines reach the hint; other debug
                        // output is dropped.
                        rtcHint.value = text.take(56)
                    }
                }
                "error" -> {
                    val text = j.optString("text")
                    // Blank errors and peer-not-found errors are neither toasted nor shown.
                    if (text.isNotBlank() && !text.contains("peer not found")) {
                        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
                        rtcHint.value = text
                    }
                }
                "ended" -> {
                    val reason = j.optString("reason")
                    // A busy end that arrives before media is live keeps waiting, and return@post
                    // skips the leave below.
                    if (reason == "busy" && !mediaLive.value) {
                        rtcHint.value = "对方忙线提示，继续等待…"
                        return@post
                    }
                    // Peer-left is ignored only while media is not live and phase is not talk;
                    // once either of these holds, it ends the call.
                    if (
                        reason == "peer-left" && !mediaLive.value &&
                        phase.value != "talk"
                    ) {
                        rtcHint.value = "对方信令波动…"
                        return@post
                    }
                    Toast.makeText(ctx, "通话结束", Toast.LENGTH_SHORT).show()
                    // Every other reason, including an empty one, shows a toast and leaves the
                    // call.
                    forceLeaveCall(
                        leaving, mainHandler, pendingAccept, mediaLive, callId,
                        rtcView, scope, onBack, api,
                    )
                }
            }
        }
    }
}
