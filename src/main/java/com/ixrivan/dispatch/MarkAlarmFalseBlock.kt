/*
 * Calls api.ops with "alarm", "false" and the alarm's id from a, 0 if missing.
 */
package com.ixrivan.dispatch

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** withContext 内同步阻塞：标误报 */
class MarkAlarmFalseBlock(private val api: Api, private val a: JSONObject) : (suspend (CoroutineScope) -> Unit) {
    override suspend fun invoke(scope: CoroutineScope) {
        api.ops("alarm", "false", a.optInt("id"))
    }
}
