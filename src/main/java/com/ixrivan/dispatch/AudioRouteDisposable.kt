/*
 * Undoes a call's audio route when a Compose effect is disposed: it drops the keep-screen-on flag
 * and switches the speakerphone off.
 */
package com.ixrivan.dispatch

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class AudioRouteDisposable(
    private val context: Context,
    private val audioManager: AudioManager,
) : DisposableEffectResult {
    override fun dispose() {
        (context as? Activity)?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        audioManager.isSpeakerphoneOn = false
    }
}
