package com.ixrivan.dispatch

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Any exception, including cancellation, is caught and dropped, so callers never see one.
 */
internal suspend fun updateCallIdInBackground(api: Api, callId: MutableIntState) {
    runCatching {
        withContext(Dispatchers.IO) {
        }
    }
}
