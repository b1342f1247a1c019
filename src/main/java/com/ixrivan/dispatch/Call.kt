/*
 * Voice and video calls run in a WebView that loads the server's call page, and a JavaScript
 * bridge ties that page to the server's call records. CallScreen builds the WebView and registers
 * RtcJsBridge as "AndroidRtc". The screen, the bridge and the helpers here share phase, rtcHint,
 * seconds, mediaLive, rtcReady, pendingAccept, leaving and callId. Outgoing calls get their server
 * id in a non-cancellable effect; incoming calls are answered on the server first, then in the
 * page once it is ready. forceLeaveCall uses an AtomicBoolean so the server hang-up and onBack
 * happen once, and enterTalk drives a 1-second timer on the main-thread Handler.
 */
package com.ixrivan.dispatch

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 通话页所在的 WebView：开 JavaScript，媒体无需手势即可播放。 */
class RtcWebView(ctx: Context) : WebView(ctx) {
    init {
        // JavaScript and DOM storage are turned on for the call page, and media may start without
        // a tap, so remote streams can start playing on their own.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
    }
}

/** 语音/视频通话：呼出时 incomingId 为 0，来电时为振铃中的呼叫 ID。 */
@Composable
fun CallScreen(api: Api, me: String, peer: String, kind: String, room: String, incomingId: Int, snap: JSONObject, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This main-looper Handler is used to post WebView scripts, the call timer and onBack onto the
    // main thread.
    val handler = remember { Handler(Looper.getMainLooper()) }
    // "ring" until enterTalk switches it to "talk"; it decides whether the avatar, the timer and
    // the answer/reject buttons show.
    val phase = remember { mutableStateOf("ring") }
    val rtcHint = remember { mutableStateOf(if (incomingId > 0) "$peer 来电" else "正在呼叫 $peer") }
    val seconds = remember { mutableIntStateOf(0) }
    val mediaLive = remember { mutableStateOf(false) }
    val rtcView = remember { mutableStateOf<WebView?>(null) }
    val rtcReady = remember { mutableStateOf(false) }
    val pendingAccept = remember { mutableStateOf(false) }
    val rtcRinging = remember { mutableStateOf(false) }
    // An AtomicBoolean, not Compose state, so compareAndSet is atomic from any thread; the
    // outgoing-call effect also reads it.
    val leaving = remember { AtomicBoolean(false) }
    // 0 means no server call id is known; incoming calls start with the ringing call's id.
    val callId = remember { mutableIntStateOf(incomingId) }
    val hangUp = { forceLeaveCall(leaving, handler, pendingAccept, mediaLive, callId, rtcView, scope, onBack, api) }

    // 呼出：先在服务器上发起呼叫并记下 ID；应答丢了时从快照里找回。
    // 离开也不取消：ID 到达前就挂断的，ID 一到再补挂
    LaunchedEffect(Unit) {
        if (incomingId > 0) return@LaunchedEffect
        withContext(NonCancellable) {
            // On failure the error is shown as a toast and callId stays 0, which the next line
            // treats as a lost reply.
            runCatching { callId.intValue = withContext(Dispatchers.IO) { callPeer(api, peer, kind, room) }.optInt("id") }
                .onFailure { toast(ctx, it.message.orEmpty()) }
            if (callId.intValue == 0) updateCallIdInBackground(api, callId)
            // If the user left before the id arrived, the hang-up sent at that time carried 0, so
            // this sends it again with the id now in callId.
            if (leaving.get()) forceLeaveCall(api, callId.intValue)
        }
    }

    // 通话期间屏幕常亮、外放；离开时由 AudioRouteDisposable 复原
    DisposableEffect(Unit) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        (ctx as? Activity)?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        am.isSpeakerphoneOn = true
        AudioRouteDisposable(ctx, am)
    }

    // 通话页：地址取自用户设置的服务器
    val root = remember { FrameLayout(ctx) }
    // The WebView is created inside the effect, once per entry, and WebViewDisposable tears it
    // down; the remembered FrameLayout is the stable host given to AndroidView.
    DisposableEffect(Unit) {
        val web = RtcWebView(ctx)
        root.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        web.webViewClient = RtcWebViewClient(rtcHint)
        web.webChromeClient = RtcChromeClient(handler)
        web.addJavascriptInterface(
            RtcJsBridge(handler, me, peer, ctx, rtcHint, phase, seconds, mediaLive, rtcView, rtcReady, pendingAccept, rtcRinging, leaving, callId, scope, onBack, api),
            "AndroidRtc",
        )
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        // Each query value is form-encoded, so a name such as "a b" is sent as "a+b"; answer=1
        // marks an incoming call that this side answers.
        web.loadUrl("${api.base}/rtc/?room=${enc(room)}&me=${enc(me)}&peer=${enc(peer)}&kind=${enc(kind)}&answer=${if (incomingId > 0) 1 else 0}")
        rtcView.value = web
        val promoter = RtcPromoter(web, handler, rtcView)
        handler.post(promoter)
        WebViewDisposable(handler, promoter, web, root, rtcView)
    }

    Column(Modifier.fillMaxSize().background(Night)) {
        TopBar(if (kind == "voice") "语音通话" else "视频通话", onBack = hangUp)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            AndroidView({ root }, Modifier.fillMaxSize())
            Column(Modifier.align(Alignment.TopCenter).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                if (phase.value == "ring") FacePhoto(api, snap.person(peer).optString("avatar"), peer, 72.dp)
                Text(peer, color = Color.White, fontSize = 20.sp)
                Text(rtcHint.value, color = Color(0xFF8AA0B5), fontSize = 13.sp)
                // Example: 125 seconds shows as 02:05; minutes are not capped at 59, so 3725
                // seconds shows as 62:05.
                if (phase.value == "talk") Text("%02d:%02d".format(seconds.intValue / 60, seconds.intValue % 60), color = Color.White, fontSize = 15.sp)
            }
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Answer and Reject show only for an incoming call that is still ringing and not yet
            // accepted; after that a single hang-up button remains.
            if (incomingId > 0 && phase.value == "ring" && !pendingAccept.value) {
                ActionBtn("接听", Icons.Filled.Call, {
                    scope.launch {
                        // A failed server answer only shows a toast; the page is still told to
                        // accept.
                        runCatching { withContext(Dispatchers.IO) { answerCall(api, callId) } }.onFailure { toast(ctx, it.message.orEmpty()) }
                        // 通话页就绪后才能接听：就绪时 RtcJsBridge 见 pendingAccept 再跑一次
                        pendingAccept.value = true
                        if (rtcReady.value) runAcceptJs(handler, rtcView)
                    }
                }, Modifier.weight(1f))
                ActionBtn("拒绝", Icons.Filled.CallEnd, {
                    scope.launch {
                        rejectCall(api, callId)
                        // 已拒绝的呼叫不再挂断（挂断会把状态改成 ended），只离开
                        callId.intValue = 0
                        hangUp()
                    }
                }, Modifier.weight(1f), danger = true)
            } else {
                // The same hangUp is used by the top bar's back action.
                ActionBtn("挂断", Icons.Filled.CallEnd, hangUp, Modifier.weight(1f), danger = true)
            }
        }
    }
}

/** 把通话页里的视频元素提到最前并显示出来。 */
fun promoteRtcSurfaces(web: WebView) {
    // Every video element is made visible and raised to z-index 10; an existing position is kept,
    // otherwise it becomes relative.
    web.evaluateJavascript(
        "(function(){var vs=document.getElementsByTagName('video');for(var i=0;i<vs.length;i++){var v=vs[i];" +
            "v.style.display='block';v.style.visibility='visible';v.style.position=v.style.position||'relative';v.style.zIndex='10';}})();",
        null,
    )
}

/** 让通话页接听（页面提供 window.acceptCall）。 */
fun runAcceptJs(mainHandler: Handler, rtcView: MutableState<WebView?>) {
    // The && guard skips the call when the page defines no acceptCall, and a null rtcView skips
    // the script entirely.
    mainHandler.post { rtcView.value?.evaluateJavascript("window.acceptCall&&window.acceptCall()", null) }
}

/** 播放通话页里的所有视频。 */
fun forcePlayVideos(mainHandler: Handler, rtcView: MutableState<WebView?>) {
    mainHandler.post {
        rtcView.value?.evaluateJavascript(
            "(function(){var vs=document.getElementsByTagName('video');for(var i=0;i<vs.length;i++){var p=vs[i].play();if(p&&p.catch)p.catch(function(){});}})();",
            null,
        )
    }
}

/** 进入通话：只在第一次进入时开始计时，每秒加一，直到媒体断开或通话页关闭。 */
fun enterTalk(phase: MutableState<String>, seconds: MutableIntState, mediaLive: MutableState<Boolean>, rtcHint: MutableState<String>, mainHandler: Handler, rtcView: MutableState<WebView?>, hint: String) {
    // first is true only on the switch into "talk", so later calls update the hint without
    // starting a second timer.
    val first = phase.value != "talk"
    phase.value = "talk"
    mediaLive.value = true
    rtcHint.value = hint
    if (!first) return
    mainHandler.postDelayed(object : Runnable {
        override fun run() {
            // The timer stops for good once media drops or the view is gone; phase stays "talk",
            // so it never restarts, and a drop at 42 seconds freezes the display at 00:42.
            if (!mediaLive.value || rtcView.value == null) return
            seconds.intValue++
            mainHandler.postDelayed(this, 1000)
        }
    }, 1000)
}

/** 离开通话（只离开一次）：在服务器上挂断，并在主线程返回。 */
internal fun forceLeaveCall(leaving: AtomicBoolean, mainHandler: Handler, pendingAccept: MutableState<Boolean>, mediaLive: MutableState<Boolean>, callId: MutableIntState, rtcView: MutableState<WebView?>, scope: CoroutineScope, onBack: () -> Unit, api: Api) {
    // Only the first caller gets through, whether that is the button, the back action or the page
    // bridge.
    if (!leaving.compareAndSet(false, true)) return
    pendingAccept.value = false
    mediaLive.value = false
    // The id is read before launching, so later changes to callId do not change which call is hung
    // up.
    val id = callId.intValue
    // 离开后 scope 随屏幕取消；挂断不随之取消
    scope.launch(NonCancellable) { forceLeaveCall(api, id) }
    // onBack is posted to the main thread, so this function can be called from any thread.
    mainHandler.post { onBack() }
}
