/*
 * Renders single screens straight into a launched MainActivity with setContent, each fed an Api
 * that already logged in through the stub. It then checks what the screens show and what they
 * send. Results are read from the UI, from the stub's mutable state (uploads, custom groups) or
 * back through the Api. Each test therefore depends on the fresh stub state that AppTest's @Before
 * sets up.
 */
package com.ixrivan.dispatch

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.DispatchStub

/** The screens of Pages.kt, set straight into MainActivity (independent of the main shell). */
class PagesTest : AppTest() {
    /**
     * Lazy so the login happens inside the test. Built at construction, it would run before
     * fresh() replaces the stub's state, and with it the token table, leaving this Api's token
     * unknown to the stub.
     */
    private val zhang by lazy { api("zhang") }
    /**
     * start() without a user launches the app in its default state, then setContent replaces the
     * whole UI with the given screen in the app theme. The scenario is returned for later
     * onActivity calls.
     */
    private fun show(content: @Composable () -> Unit) = start().onActivity { it.setContent { DispatchTheme(content) } }
    /**
     * Assumes the screen has exactly one text field, since onNode fails when several nodes match.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)
    private fun chat(room: String = "org:1") = show { ChatScreen(zhang, "张伟", room, "一中队", {}, {}, {}) }

    @Test fun chatSendsTextAndPickedFileAndHidesBoardPosts() {
        val app = chat()
        // The room holds both chat messages and board posts, and the chat view must list the first
        // and leave out the board entries.
        waitText("各位注意东门情况")
        rule.onNodeWithText("今晚 20:00 集合").assertDoesNotExist()
        type("到达东门"); rule.onNodeWithContentDescription("发送").performClick()
        waitText("到达东门")
        rule.onNodeWithContentDescription("附件").performClick()
        val f = File(ctx.cacheDir, "note.txt").apply { writeText("现场记录") }
        // Answers the picker that the attachment button started by replaying its intent with
        // RESULT_OK and a file Uri, as the system picker would.
        app.onActivity { val a = shadowOf(it); a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f))) }
        waitText("[文件]")
        // In a fresh stub an upload gets id size + 1, so the first one is 1. The bytes checked are
        // what the stub parsed out of the multipart body.
        assertEquals("现场记录", String(DispatchStub.state.uploads.getValue(1).bytes))
    }

    @Test fun locationSendsOwnPlanePositionElseToasts() {
        chat()
        rule.onNodeWithContentDescription("位置").performClick()
        // No last-known fix exists yet, so the first press must produce this toast instead of a
        // message.
        rule.waitUntil(8000) { ShadowToast.getTextOfLatestToast() == "无法获取当前位置" }
        // Once a GPS last-known fix is set, the same button must send a position message naming
        // the sender, in the form the next line waits for.
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setLastKnownLocation("gps",
            Location("gps").apply { latitude = 30.901 - 4 * 0.00145; longitude = 121.929 - 21 * 0.00185 })
        rule.onNodeWithContentDescription("位置").performClick()
        waitText("[位置] 张伟 42,44")
    }

    @Test fun boardShowsPostsAndPostsOne() {
        show { BoardScreen(zhang, "org:1", "一中队") {} }
        waitText("今晚 20:00 集合")
        rule.onNodeWithText("各位注意东门情况").assertDoesNotExist()
        type("明早八点换班"); rule.onNodeWithText("发布").performClick()
        waitText("明早八点换班")
        // A board post must be stored with kind board in the same room that the chat screen reads.
        assertEquals("board", zhang.chat("org:1").last().getString("kind"))
    }

    @Test fun profileShowsPersonAndOpensChat() {
        // Another device writes first, so the chat opened from the profile has a message to show.
        // Both sides get the room from the same directRoom call.
        api("li").send(directRoom("张伟", "李娜"), "text", "收到")
        val snap = zhang.snapshot()
        show {
            // Local state stands in for navigation and swaps the profile for the chat when its
            // message callback fires.
            var open by remember { mutableStateOf(false) }
            if (open) ChatScreen(zhang, "张伟", directRoom("张伟", "李娜"), "李娜", {}, {}, {})
            else ProfileScreen(zhang, snap, "张伟", "李娜", {}, { open = true }, {})
        }
        waitText("巡逻队员")
        rule.onNodeWithText("发消息").performScrollTo().performClick()
        waitText("收到")
    }

    @Test fun orgGroupShowsItsMembers() {
        val snap = zhang.snapshot()
        show { GroupScreen(zhang, snap, 1, "一中队", false, {}, {}, {}, {}) }
        waitText("李娜")
        rule.onNodeWithText("张伟").assertExists()
        rule.onNodeWithText("王强").assertDoesNotExist()
    }

    @Test fun customGroupAddsAndRemovesMembers() {
        val snap = zhang.snapshot()
        show { GroupScreen(zhang, snap, 1, "夜班小组", true, {}, {}, {}, {}) }
        rule.onNodeWithText("添加成员").performClick()
        rule.onNodeWithText("王强").performClick()
        waitText("王强")
        // Index 1 is the second remove button, so it removes the member in the second row. The
        // assert below shows which names must remain.
        rule.onAllNodesWithText("移除")[1].performClick()
        rule.waitUntil(8000) { rule.onAllNodesWithText("李娜").fetchSemanticsNodes().isEmpty() }
        // The stub stores members by display name, so the JSON text of the array is compared,
        // order included.
        assertEquals("""["张伟","王强"]""", DispatchStub.state.customGroups.getJSONObject(0).getJSONArray("members").toString())
    }
}
