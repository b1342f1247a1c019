/*
 * On disposal, waits for the camera provider future and unbinds all of its use cases. Any failure,
 * including a failed future, is swallowed.
 */
package com.ixrivan.dispatch

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture

internal class UnbindCameraDisposable(
    private val scope: DisposableEffectScope,
    private val future: ListenableFuture<ProcessCameraProvider>,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { future.get().unbindAll() }
    }
}
