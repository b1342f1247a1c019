package com.ixrivan.dispatch

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.DispatchStub

/** Runs MainActivity under Robolectric against the stub server of stubs/server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun fresh() {
        DispatchStub.reset()
        UpgradeSignals.tick.intValue = 0
    }

    /** An Api logged in as [user] (seed password), as another device would be. */
    fun api(user: String) = Api(DispatchStub.base).apply { login(user, "123456") }

    /** Starts the app pointed at the stub; with [user], as after that user's login. */
    fun start(user: String? = null): ActivityScenario<MainActivity> {
        val prefs = Prefs(ctx)
        prefs.base = DispatchStub.base
        if (user != null) {
            val a = Api(DispatchStub.base)
            prefs.userJson = a.login(user, "123456").getJSONObject("user").toString()
            prefs.token = a.token
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits until [text] shows (the app's work runs on real IO threads). */
    fun waitText(text: String, ms: Long = 8000) =
        rule.waitUntil(ms) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}
