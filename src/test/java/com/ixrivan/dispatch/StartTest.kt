/*
 * Checks what the app shows first, with and without a stored session. The first test also collects
 * the text of every semantics node, prints it and writes a PNG screenshot.
 */
package com.ixrivan.dispatch

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test

/** Also the README's start command: prints the first screen's texts and saves its screenshot. */
class StartTest : AppTest() {
    @Test fun withoutSessionShowsLogin() {
        start()
        waitText("已连接到调度服务器")
        // Walks the semantics tree level by level: each step gathers the children of the current
        // level and stops at the first empty one.
        val texts = rule.onRoot().fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { it.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() } }
                .map { it.text }.toList()
        }
        println("First screen: " + texts.joinToString(" | "))
        assertTrue("登录岗位账号" in texts)
        // Paths are relative to the working directory, and the folder is created first because the
        // output stream does not make parent folders.
        File("target").mkdirs()
        File("target/first-screen.png").outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    @Test fun savedSessionShowsMainShell() {
        start("zhang")
        waitText("通讯录")
    }
}
