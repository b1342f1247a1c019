package com.ixrivan.dispatch

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.DispatchStub
import stubs.objs

class CallTest : AppTest() {
    private lateinit var act: Activity
    private var on by mutableStateOf(true)
    private fun keepOn() = act.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    private val am get() = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun status(id: Int = 1) = DispatchStub.state.calls.objs().single { it.getInt("id") == id }.getString("status")
    private fun View.rtc(): RtcWebView? = this as? RtcWebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).rtc() } }
    private fun web() = act.window.decorView.rtc()!!
    // Plays the call page's part: the page calls the bridge the app gave it.
    private fun page(json: String) { (shadowOf(web()).getJavascriptInterface("AndroidRtc") as RtcJsBridge).onRtc(json); rule.waitForIdle() }

    private fun ended() = rule.waitUntil(8000) { !on && status() == "ended" }

    /** zhang calls 李娜 from a Call screen shown on its own. */
    private fun outgoing(api: Api = api("zhang"), started: Boolean = true) {
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            act = it
            it.setContent { DispatchTheme { if (on) CallScreen(api, "张伟", "李娜", "video", directRoom("张伟", "李娜"), 0, JSONObject()) { on = false } } }
        }
        if (started) rule.waitUntil(8000) { DispatchStub.state.calls.length() == 1 }
    }

    @Test fun outgoingRingsThenHangUpEndsAndRestores() {
        outgoing()
        assertEquals("ring", api("li").snapshot().arr("calls").single().getString("status"))
        assertTrue(shadowOf(web()).lastLoadedUrl.startsWith(DispatchStub.base + "/rtc/?room=direct%3A"))
        assertTrue(am.isSpeakerphoneOn && keepOn())
        rule.onNodeWithText("挂断").performClick()
        rule.waitForIdle() // runs the posted onBack
        ended()
        rule.waitForIdle()
        assertFalse(am.isSpeakerphoneOn || keepOn())
    }

    @Test fun hangUpBeforeTheStartReplyEndsTheCallOnceItsIdComes() {
        val api = api("zhang")
        // The stub answers nothing while the test holds it, so the start reply comes after the hang-up.
        synchronized(DispatchStub) {
            outgoing(api, started = false)
            rule.onNodeWithText("挂断").performClick()
        }
        rule.waitUntil(8000) { DispatchStub.state.calls.length() == 1 && status() == "ended" }
    }

    @Test fun bridgeInCallTalksAndCountsOnceThenEndedLeaves() {
        outgoing()
        page("""{"type":"in-call"}""")
        page("""{"type":"in-call"}""")
        waitText("通话中 · 双方画面")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitText("00:03")
        page("""{"type":"ended"}""")
        ended()
    }

    @Test fun callFromChatLeavesRecordThatCallsAgain() {
        start("zhang"); rule.onNodeWithText("通讯录").performClick(); waitText("技侦组")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("李娜")); rule.onNodeWithText("李娜").performClick()
        rule.onNodeWithText("发消息").performScrollTo().performClick()
        rule.onNodeWithContentDescription("语音通话").performClick()
        rule.waitUntil(8000) { DispatchStub.state.calls.length() == 1 }
        rule.onNodeWithText("挂断").performClick()
        waitText("[语音通话]") // back in the chat, the call's record
        rule.onNodeWithText("[语音通话]").performClick()
        rule.waitUntil(8000) { DispatchStub.state.calls.length() == 2 }
        assertEquals(listOf("voice", "voice"), DispatchStub.state.calls.objs().map { it.getString("kind") })
        assertEquals(directRoom("张伟", "李娜"), DispatchStub.state.calls.getJSONObject(1).getString("room"))
    }

    private fun ring() {
        val s = start("zhang")
        // Root's first poll sets the baseline; a ring after it opens the Call screen.
        Thread.sleep(1500); rule.waitForIdle()
        api("li").call("张伟", "video", directRoom("李娜", "张伟"))
        waitText("接听")
        s.onActivity { act = it }
    }

    @Test fun incomingAnswerReachesServerAndAcceptsWhenPageReady() {
        ring()
        rule.onNodeWithText("接听").performClick()
        rule.waitUntil(8000) { status() == "talk" }
        waitText("挂断")
        page("""{"type":"ready"}""")
        assertTrue(shadowOf(web()).lastEvaluatedJavascript.contains("acceptCall"))
    }

    @Test fun incomingRejectReachesServerAndLeaves() {
        ring()
        rule.onNodeWithText("拒绝").performClick()
        rule.waitUntil(8000) { status() == "rejected" && rule.onAllNodesWithText("拒绝").fetchSemanticsNodes().isEmpty() }
    }
}
