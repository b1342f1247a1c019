/*
 * Calls api.ops to submit the feedback note for ticket id, run as a withContext block.
 */
package com.ixrivan.dispatch

import kotlinx.coroutines.CoroutineScope

/** withContext 内同步阻塞：提交反馈（由协程调度在 IO 线程执行） */
class FeedbackBlock(private val api: Api, private val id: Int, private val note: String) : (suspend (CoroutineScope) -> Unit) {
    override suspend fun invoke(scope: CoroutineScope) {
        api.ops("ticket", "feedback", id, note)
    }
}
