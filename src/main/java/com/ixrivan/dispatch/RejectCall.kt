package com.ixrivan.dispatch

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Rejects the call on the IO dispatcher; failures are ignored. */
internal suspend fun rejectCall(api: Api, callId: MutableIntState) {
    withContext(Dispatchers.IO) {
        runCatching { api.reject(callId.intValue) }
    }
}
