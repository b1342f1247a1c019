/*
 * Coroutine body that submits ticket feedback on Dispatchers.IO, then shows a toast and clears
 * noteFor back on the caller's context.
 */
package com.ixrivan.dispatch

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 协程单元：在 IO 调度器执行反馈提交 */
class FeedbackTask(
    private val ctx: Context,
    private val api: Api,
    private val id: Int,
    private val note: String,
    private val noteFor: MutableState<JSONObject?>,
) : (suspend (CoroutineScope) -> Unit) {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The suspend ends only after FeedbackBlock finishes, and the lines below resume on
            // the launching dispatcher.
            withContext(Dispatchers.IO, FeedbackBlock(api, id, note))
            Toast.makeText(ctx, "已反馈", Toast.LENGTH_SHORT).show()
            // Cleared only on success, so a failed submit keeps noteFor set.
            noteFor.value = null
        } catch (e: CancellationException) {
            // Rethrown so cancellation proceeds instead of showing a toast.
            throw e
        } catch (e: Exception) {
            // Other errors are shown as a toast and not rethrown.
            Toast.makeText(ctx, e.message, Toast.LENGTH_SHORT).show()
        }
    }
}
