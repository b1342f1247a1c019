package com.ixrivan.dispatch

import android.content.ContentValues
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.FakeMediaProvider
import org.robolectric.shadows.ShadowToast
import stubs.DispatchStub

class AccountTest : AppTest() {
    private fun show(content: @Composable () -> Unit) {
        ActivityScenario.launch(MainActivity::class.java).onActivity { it.setContent { DispatchTheme { content() } } }
    }
    private fun waitToast(text: String) = rule.waitUntil(8000) { ShadowToast.getTextOfLatestToast() == text }
    private fun waitImage(desc: String) = rule.waitUntil(8000) { rule.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
    private fun jpeg() = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    @Test fun monitorMovesPtzAndShowsSharedPicture() {
        val a = api("zhang")
        show { MonitorScreen(a, "东门球机", "CAM-001", true) {} }
        waitText("水平 0 ")
        rule.onNodeWithText("右").performClick()
        waitText("水平 10 ")
        // No camera under Robolectric: the share sends the picture captured last time.
        File(ctx.cacheDir, "live.jpg").writeBytes(jpeg())
        rule.onNodeWithText("实时回传").performClick()
        waitText("张伟 回传")
        waitImage("实时画面")
        assertEquals("张伟", api("li").liveOf("东门球机").getJSONObject("live").getString("from"))
    }

    @Test fun profileSavedWithAvatarFromAlbum() {
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        val photo = jpeg()
        val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "a.jpg"); put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg") })!!
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(uri) { photo.inputStream() }
        val a = api("li")
        show { AccountScreen(a, Prefs(ctx), a.me(), {}) {} }
        rule.onNodeWithText("更换头像").performClick()
        waitImage("相册图片")
        rule.onNodeWithContentDescription("相册图片").performClick()
        waitImage("李娜")
        rule.onNodeWithText("李娜").performTextReplacement("李娜娜")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        waitToast("资料已保存")
        assertArrayEquals(photo, a.media(a.snapshot().person("李娜娜").getString("avatar").toInt()))
    }

    @Test fun passwordChangedAfterWrongOldOne() {
        val a = api("li")
        show { PasswordScreen(a) {} }
        rule.onNodeWithText("原密码").performTextInput("000000")
        rule.onNodeWithText("新密码").performTextInput("654321")
        rule.onNodeWithText("再次输入新密码").performTextInput("654320")
        rule.onNodeWithText("确认修改").performClick()
        waitToast("两次密码不一致")
        rule.onNodeWithText("再次输入新密码").performTextReplacement("654321")
        rule.onNodeWithText("确认修改").performClick()
        waitToast("原密码错误")
        rule.onNodeWithText("原密码").performTextReplacement("123456")
        rule.onNodeWithText("确认修改").performClick()
        waitToast("密码已修改")
        assertEquals("李娜", Api(DispatchStub.base).login("li", "654321").getJSONObject("user").getString("display_name"))
    }
}
