/*
 * An effect result whose disposal does nothing, for effects that need no cleanup.
 */
package com.ixrivan.dispatch

import androidx.compose.runtime.DisposableEffectResult

internal class NoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
