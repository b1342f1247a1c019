package com.ixrivan.dispatch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Send failures are swallowed; the board simply stays as it was.
suspend fun sendBoardMessage(api: Api, room: String, body: String) {
    // The call runs on Dispatchers.IO, so callers need not leave the main thread first.
    runCatching { withContext(Dispatchers.IO) { api.send(room, "board", body) } }
}
