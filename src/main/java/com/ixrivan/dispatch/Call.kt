package com.ixrivan.dispatch

import android.content.Context
import android.os.Handler
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// PLACEHOLDER (being written)
@Composable
fun CallScreen(api: Api, me: String, peer: String, kind: String, room: String, incomingId: Int, snap: JSONObject, onBack: () -> Unit) { TopBar(peer, onBack = onBack) }
class RtcWebView(ctx: Context) : WebView(ctx)
fun promoteRtcSurfaces(web: WebView) {}
fun runAcceptJs(mainHandler: Handler, rtcView: MutableState<WebView?>) {}
fun forcePlayVideos(mainHandler: Handler, rtcView: MutableState<WebView?>) {}
fun enterTalk(phase: MutableState<String>, seconds: MutableIntState, mediaLive: MutableState<Boolean>, rtcHint: MutableState<String>, mainHandler: Handler, rtcView: MutableState<WebView?>, hint: String) {}
internal fun forceLeaveCall(leaving: AtomicBoolean, mainHandler: Handler, pendingAccept: MutableState<Boolean>, mediaLive: MutableState<Boolean>, callId: MutableIntState, rtcView: MutableState<WebView?>, scope: CoroutineScope, onBack: () -> Unit, api: Api) {}
