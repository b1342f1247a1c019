/*
 * Registers with the trimmed user name passed as both first and third argument.
 */
package com.ixrivan.dispatch

import androidx.compose.runtime.MutableState

internal suspend fun registerCall(api: Api, user: MutableState<String>, pass: MutableState<String>) {
    api.register(user.value.trim(), pass.value, user.value.trim())
}
