package com.ixrivan.dispatch

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 协程单元：在 IO 调度器执行确认动作 */
class ConfirmAlarmTask(
    private val api: Api,
    private val a: JSONObject,
    private val ctx: Context,
) : (suspend (CoroutineScope) -> Unit) {
    /**
     * The API call runs on IO, and the toasts then run on the caller's dispatcher.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Failures other than cancellation are caught, not rethrown, and the toast shows the
        // exception message, which may be null.
        runCatching { withContext(Dispatchers.IO, ConfirmAlarmBlock(api, a)) }
            .onSuccess { Toast.makeText(ctx, "已确认", Toast.LENGTH_SHORT).show() }
            .onFailure { if (it is CancellationException) throw it; Toast.makeText(ctx, it.message, Toast.LENGTH_SHORT).show() }
    }
}
