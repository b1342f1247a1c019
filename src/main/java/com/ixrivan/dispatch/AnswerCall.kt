package com.ixrivan.dispatch

import androidx.compose.runtime.MutableIntState

/** Answers the call in the caller's context. */
internal suspend fun answerCall(api: Api, callId: MutableIntState) {
    api.answer(callId.intValue)
}
