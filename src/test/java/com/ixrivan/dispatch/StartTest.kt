package com.ixrivan.dispatch

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun withoutSessionShowsLogin() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("登录岗位账号").assertExists()
    }
}
