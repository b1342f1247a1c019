/*
 * Callback that stores q in noteFor and resets the note text to empty.
 */
package com.ixrivan.dispatch

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** 回调：记录反馈目标工单并清空备注 */
class NoteResetAction(
    private val q: JSONObject,
    private val noteFor: MutableState<JSONObject?>,
    private val note: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        noteFor.value = q
        note.value = ""
    }
}
