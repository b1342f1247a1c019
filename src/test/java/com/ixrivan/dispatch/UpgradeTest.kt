/*
 * Checks the upgrade offer shown when the stub advertises a release newer than the app: the
 * optional and the forced variants, handing the download to the installer, and the manual check
 * from settings. JUnit runs AppTest's @Before first, so newerRelease edits a freshly reset stub.
 */
package com.ixrivan.dispatch

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.DispatchStub

class UpgradeTest : AppTest() {
    /** The stub's release policy, with the release made newer than the app's 1.1. */
    private fun policy() = DispatchStub.state.release.put("version", "1.2").getJSONObject("policy")

    @Before fun newerRelease() { policy() }

    @Test fun optionalOfferHidesAndShowsAgainOnCheck() {
        start()
        waitText("发现新版本，是否升级？")
        rule.onNodeWithText("以后再说").performClick()
        rule.waitUntil(8000) { rule.onAllNodesWithText("发现新版本", substring = true).fetchSemanticsNodes().isEmpty() }
        // Bumping the shared counter makes the app check again, and the dismissed offer must come
        // back.
        UpgradeSignals.tick.intValue++
        waitText("发现新版本，是否升级？")
    }

    /**
     * Both cases run in one test method, so the stub is reset by hand for each pair. use closes
     * each launched activity before the next case starts.
     */
    @Test fun forceAndMinVersionOffersCannotBePutOff() = listOf("force" to 1, "min_version" to "1.2").forEach { (k, v) ->
        DispatchStub.reset()
        // Either a force flag or a minimum version equal to the release must make the offer
        // mandatory and hide the 以后再说 button.
        policy().put(k, v)
        start().use {
            waitText("需要升级后才能继续")
            rule.onNodeWithText("以后再说").assertDoesNotExist()
        }
    }

    @Test fun upgradeDownloadsAndOpensInstaller() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        start()
        waitText("发现新版本")
        rule.onNodeWithText("立即升级").performClick()
        var i: Intent? = null
        rule.waitUntil(8000) {
            // Drains the started activities recorded so far and keeps the first ACTION_VIEW
            // intent, skipping any others started along the way.
            i = generateSequence { shadowOf(ctx as Application).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            i != null
        }
        assertEquals("application/vnd.android.package-archive", i!!.type)
        // The downloaded APK must be handed over through the app's FileProvider from the cache, as
        // this content Uri shows.
        assertEquals("content://com.ixrivan.dispatch.fileprovider/cache/update.apk", i!!.data.toString())
    }

    @Test fun checkFromSettingsWithoutNewerRelease() {
        // Setting the release to the app's own version leaves nothing newer, so the check must
        // toast the current version.
        DispatchStub.state.release.put("version", "1.1")
        start("zhang")
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("检查更新").performScrollTo().performClick()
        rule.waitUntil(8000) { ShadowToast.getTextOfLatestToast() == "已是最新版本 1.1" }
    }
}
