/*
 * Click callback that launches a new MarkAlarmFalseTask coroutine in scope on each call and
 * returns without waiting for it.
 */
package com.ixrivan.dispatch

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 回调：在 scope 中启动标误报任务 */
class MarkAlarmFalseClick(
    private val scope: CoroutineScope,
    private val api: Api,
    private val a: JSONObject,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        scope.launch(block = MarkAlarmFalseTask(api, a, ctx))
    }
}
