/*
 * Coroutine body that marks an alarm false on Dispatchers.IO and reports the outcome with a toast.
 */
package com.ixrivan.dispatch

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MarkAlarmFalseTask(
    private val api: Api,
    private val a: JSONObject,
    private val ctx: Context,
) : (suspend (CoroutineScope) -> Unit) {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching also catches CancellationException, so onFailure rethrows it; any other
        // failure shows its message, possibly null, as a toast.
        runCatching { withContext(Dispatchers.IO, MarkAlarmFalseBlock(api, a)) }
            .onSuccess { Toast.makeText(ctx, "已标为误报", Toast.LENGTH_SHORT).show() }
            .onFailure { if (it is CancellationException) throw it; Toast.makeText(ctx, it.message, Toast.LENGTH_SHORT).show() }
    }
}
