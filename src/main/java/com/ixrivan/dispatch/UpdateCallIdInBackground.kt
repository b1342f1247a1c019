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
            // The newest call this account placed that still rings: the one whose start reply was lost.
            val me = fetchMe(api).optString("display_name")
            fetchCallSnapshot(api).arr("calls")
                .filter { it.optString("from_name") == me && it.optString("status") == "ring" }
                .maxOfOrNull { it.optInt("id") }?.let { callId.intValue = it }
        }
    }
}
