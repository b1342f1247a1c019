/*
 * Click callback that launches a new ConfirmAlarmTask coroutine in scope on each call and returns
 * without waiting for it.
 */
package com.ixrivan.dispatch

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 回调：在 scope 中启动确认告警任务 */
class ConfirmAlarmClick(
    private val scope: CoroutineScope,
    private val api: Api,
    private val a: JSONObject,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // Repeated clicks start separate tasks.
        scope.launch(block = ConfirmAlarmTask(api, a, ctx))
    }
}
