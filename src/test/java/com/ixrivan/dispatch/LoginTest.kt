/*
 * Drives the login and register screens by their visible labels and checks each outcome through
 * toasts, on-screen text and the session kept in Prefs. Every test begins with start(), which
 * points the app at the stub server. The login and register helpers only fill in and submit the
 * forms, so each test then waits for the result itself.
 */
package com.ixrivan.dispatch

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {
    /**
     * Polls for up to 8000 ms and compares only the most recent toast's text. Because the reply
     * comes back asynchronously, checking right after the click would see no toast yet.
     */
    private fun toast(text: String) = rule.waitUntil(8000) { ShadowToast.getTextOfLatestToast() == text }

    private fun login(user: String, pass: String) {
        // The fields are replaced, not appended to, so login can be called again after a failed
        // attempt without the old input being kept.
        rule.onNodeWithText("账号").performTextReplacement(user)
        rule.onNodeWithText("密码").performTextReplacement(pass)
        rule.onNodeWithText("登录").performScrollTo().performClick()
    }

    /** Opens Register from Login and sends the form. */
    private fun register(user: String, pass: String, again: String) {
        rule.onNodeWithText("快速注册").performScrollTo().performClick()
        rule.onNodeWithText("账号").performTextInput(user)
        rule.onNodeWithText("密码（6-16 位）").performTextInput(pass)
        rule.onNodeWithText("再次输入密码").performTextInput(again)
        // Requiring a click action narrows the match to the submit control rather than any other
        // node whose text is exactly 注册.
        rule.onNode(hasText("注册") and hasClickAction()).performClick()
    }

    @Test fun wrongThenRightPassword() {
        start()
        login("zhang", "wrong1")
        toast("账号或密码错误")
        rule.onNodeWithText("登录岗位账号").assertExists()
        login("zhang", "123456")
        waitText("通讯录")
        // A successful login must persist a non-blank token and the user JSON. The display_name in
        // that JSON comes from the stub's seeded account.
        assertTrue(Prefs(ctx).token.isNotBlank())
        assertEquals("张伟", org.json.JSONObject(Prefs(ctx).userJson).getString("display_name"))
    }

    @Test fun serverDotFollowsTheField() {
        start()
        waitText("已连接到调度服务器")
        // Swapping the address for one the stub does not serve must flip the status line, so the
        // connection state follows whatever the field holds.
        rule.onNodeWithText("服务器").performScrollTo().performTextReplacement("https://127.0.0.1:1")
        waitText("未连接到服务器")
    }

    @Test fun registerMismatchThenNewNameThenLogin() {
        start()
        // The confirmation differs by one digit. The stub's register has no such comparison, so
        // the 两次密码不一致 toast must come from the app. Then only the confirmation is corrected and
        // the form is resent.
        register("zhao", "654321", "654320")
        toast("两次密码不一致")
        rule.onNodeWithText("再次输入密码").performTextReplacement("654321")
        rule.onNode(hasText("注册") and hasClickAction()).performClick()
        toast("注册成功，请登录")
        login("zhao", "654321")
        waitText("通讯录")
    }

    @Test fun takenNameShowsServerError() {
        start()
        // The stub answers 409 with 账号已存在 when the username already exists. The app must show that
        // server message and keep the form open.
        register("li", "654321", "654321")
        toast("账号已存在")
        rule.onNodeWithText("再次输入密码").assertExists()
    }

    @Test fun dialogsOpenAndClose() {
        start()
        rule.onNodeWithText("忘记密码？").performClick()
        rule.onNodeWithText("忘记密码").assertExists()
        rule.onNodeWithText("知道了").performClick()
        rule.onNodeWithText("忘记密码").assertDoesNotExist()
        rule.onNodeWithText("快速注册").performScrollTo().performClick()
        rule.onNodeWithText("注册表示您确认并同意《用户协议》").performClick()
        rule.onNodeWithText("用户协议").assertExists()
        rule.onNodeWithText("知道了").performClick()
        rule.onNodeWithText("用户协议").assertDoesNotExist()
    }

    @Test fun logoutClearsSession() {
        start("zhang")
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("退出登录").performScrollTo().performClick()
        waitText("登录岗位账号")
        // Logging out must reset the stored token to an empty string, not just return to the login
        // screen.
        assertEquals("", Prefs(ctx).token)
    }
}
