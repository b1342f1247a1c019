/*
 * Sends a hangup for the call id on the IO dispatcher and ignores any failure.
 */
package com.ixrivan.dispatch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun forceLeaveCall(api: Api, id: Int) {
    withContext(Dispatchers.IO) {
        runCatching {
            api.hangup(id)
        }
    }
}
