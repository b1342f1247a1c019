/*
 * Exercises the main shell after a stored login: map pins, alarm and ticket to-dos, contacts,
 * custom groups, settings pages, emergency-call routing and position reporting. Taps go by visible
 * label. Results are read from the UI or straight from the stub's state, which some tests edit
 * before start() to set up their case.
 */
package com.ixrivan.dispatch

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.DispatchStub
import stubs.find

class ShellTest : AppTest() {
    private fun tap(t: String) = rule.onNodeWithText(t).performClick()
    /**
     * Waits until no node shows exactly this text, for parts of the screen that disappear after an
     * asynchronous change.
     */
    private fun gone(t: String) = rule.waitUntil(8000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty() }
    /**
     * The !! throws when the seed lacks that id, instead of letting a waitUntil around it keep
     * polling for nothing.
     */
    private fun byId(a: JSONArray, id: Int) = a.find { it.optInt("id") == id }!!
    // 列表里滚到某行再点
    private fun tapInList(t: String) { rule.onNode(hasScrollAction()).performScrollToNode(hasText(t)); tap(t) }
    // 其他界面有返回键，主界面没有
    private fun opened(title: String) { waitText("←"); waitText(title) }

    @Test fun mapPinsFromSnapshot() {
        // a member with plane coordinates only still gets its pin
        DispatchStub.state.members.find { it.optString("name") == "赵敏" }!!.apply { remove("lat"); remove("lng") }
        val s = start("zhang")
        // Searches depth-first for the first WebView under a view, so the map can be found without
        // knowing the layout.
        fun web(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { web(g.getChildAt(it)) } }
        var pins = ""
        // The test reads the pin data from the WebView's tag string and waits until it includes
        // the signed-in user.
        rule.waitUntil(8000) { s.onActivity { pins = web(it.window.decorView)?.tag as? String ?: "" }; "张伟" in pins }
        // Both members and a device must be present, and the "kind":"device" entry shows that the
        // tag holds JSON.
        for (n in listOf("李娜", "赵敏", "东门球机", "\"kind\":\"device\"")) assert(n in pins) { pins }
        // the map engine the page names ships in the app's assets
        var page = ""
        // Robolectric's shadow keeps the last loadDataWithBaseURL call, and its base URL must be
        // the asset root.
        s.onActivity { shadowOf(web(it.window.decorView)!!).lastLoadDataWithBaseURL.let { l -> page = l.data; assertEquals("file:///android_asset/", l.baseUrl) } }
        // Collects every asset path the HTML names, in order. The assert requires exactly the
        // stylesheet followed by the script.
        val assets = Regex("file:///android_asset/([^\"]+)").findAll(page).map { it.groupValues[1] }.toList()
        assertEquals(listOf("leaflet/leaflet.css", "leaflet/leaflet.js"), assets)
        // Each named asset must open from the app's assets and be larger than 10,000 bytes, which
        // rules out an empty file.
        for (a in assets) assert(ctx.assets.open(a).use { it.readBytes().size } > 10_000) { a }
    }

    @Test fun alarmConfirmedAndMarkedFalse() {
        start("zhang"); tap("待办"); tap("告警"); waitText("仓库设备离线")
        // Each row has its own buttons: [0] confirms the first row, and [1] below marks the second
        // row false. The wait then expects ids 1 and 2 in that order.
        rule.onAllNodesWithText("确认")[0].performClick()
        rule.onAllNodesWithText("误报")[1].performClick()
        rule.waitUntil(8000) { DispatchStub.state.alarms.let { byId(it, 1).optString("status") == "confirmed" && byId(it, 2).optString("status") == "false" } }
    }

    @Test fun ticketFeedbackDefaultsNote() {
        start("zhang"); tap("待办"); tap("工单"); waitText("围栏破损")
        tap("反馈"); tap("提交")
        // Submitting without typing must send the default note. The stub stores that note and
        // marks the ticket done.
        rule.waitUntil(8000) { byId(DispatchStub.state.tickets, 1).optString("note") == "现场已查看" }
        // The note must appear in the list, and the dialog titled 工单反馈 must close.
        waitText("现场已查看"); gone("工单反馈")
    }

    @Test fun contactsFoldAndOpenPerson() {
        start("zhang"); tap("通讯录"); waitText("技侦组")
        // Tapping the section header collapses it so that its entries leave the tree, and a second
        // tap brings them back.
        tap("东门聚集事件"); gone("技侦组")
        tap("东门聚集事件"); waitText("技侦组")
        tapInList("赵敏"); opened("赵敏")
    }

    @Test fun contactsOpenGroupAndDevice() {
        start("zhang"); tap("通讯录"); waitText("技侦组")
        // Index 1 picks the enter button of the second group listed.
        rule.onAllNodesWithContentDescription("进入群组")[1].performClick(); opened("技侦组")
        tap("←"); tap("通讯录"); tapInList("仓库枪机"); opened("仓库枪机")
    }

    @Test fun createCustomGroup() {
        start("zhang"); tap("通讯录"); waitText("技侦组")
        // The text field sits further down the scrolling list, so the list is scrolled to it
        // before typing.
        rule.onNode(hasScrollAction()).performScrollToNode(hasSetTextAction())
        rule.onNode(hasSetTextAction()).performTextInput("巡查组"); tap("新建")
        rule.waitUntil(8000) { DispatchStub.state.customGroups.find { it.optString("name") == "巡查组" } != null }
        // Excludes the text field, which still shows the typed name, so only the new list row
        // counts.
        rule.waitUntil(8000) { rule.onAllNodes(hasText("巡查组") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        tap("巡查组"); opened("巡查组")
    }

    @Test fun noticesList() {
        start("zhang"); tap("设置"); tap("通知")
        waitText("值班安排"); waitText("设备巡检")
    }

    @Test fun storageCountsCachedFilesOnly() {
        // The file holds 10,940 bytes, which is over 10.5 KB whether a KB is taken as 1024 or 1000
        // bytes. The expected 10 KB therefore means the size is cut down to whole KB, not rounded.
        java.io.File(ctx.cacheDir, "voice.m4a").writeBytes(ByteArray(10_940))
        start("zhang"); tap("设置"); rule.onNodeWithText("内存").performScrollTo().performClick()
        waitText("10 KB")
    }

    private fun emergency() {
        start("zhang"); tap("通讯录"); waitText("技侦组") // 快照已到
        tap("设置"); rule.onNodeWithText("紧急呼叫").performScrollTo().performClick(); tap("一键呼叫")
    }

    /**
     * With the seed's online members, the call must open on the first online member other than the
     * signed-in user.
     */
    @Test fun emergencyCallsFirstOtherOnline() { emergency(); opened("李娜") }

    @Test fun emergencyFallsBackToDesk() {
        // With every member offline no one is left to ring, so the call must fall back to the 指挥台
        // entry.
        DispatchStub.state.members.let { m -> (0 until m.length()).forEach { m.getJSONObject(it).put("online", 0) } }
        emergency(); opened("指挥台")
    }

    @Test fun reportsOwnPosition() {
        val lm = shadowOf(ctx.getSystemService(LocationManager::class.java)!!)
        fun at(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng }
        lm.simulateLocation(at(31.5, 122.5)) // 也成为最近一次定位
        start("zhang")
        val me = DispatchStub.state.memberOf("zhang")!!
        // Polls the stub's record for the signed-in user until the position the app reported from
        // the first fix arrives.
        rule.waitUntil(8000) { me.optDouble("lat") == 31.5 }
        lm.simulateLocation(at(31.6, 122.6))
        shadowOf(Looper.getMainLooper()).idle() // 定位回调投递在主线程队列里
        // Only the longitude is compared for the second fix, since both of its values differ from
        // the first.
        rule.waitUntil(8000) { me.optDouble("lng") == 122.6 }
    }
}
