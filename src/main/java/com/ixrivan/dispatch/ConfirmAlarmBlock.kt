/*
 * Calls api.ops to confirm the alarm whose id is read from a.
 */
package com.ixrivan.dispatch

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** withContext 内同步阻塞：确认告警（由协程调度在 IO 线程执行） */
class ConfirmAlarmBlock(private val api: Api, private val a: JSONObject) : (suspend (CoroutineScope) -> Unit) {
    override suspend fun invoke(scope: CoroutineScope) {
        // optInt gives 0 when "id" is missing or not numeric.
        api.ops("alarm", "confirm", a.optInt("id"))
    }
}
