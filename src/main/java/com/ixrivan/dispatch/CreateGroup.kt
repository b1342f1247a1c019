/*
 * Asks the API to create a group named by the trimmed input text.
 */
package com.ixrivan.dispatch

import androidx.compose.runtime.MutableState

internal suspend fun createGroup(api: Api, gname: MutableState<String>) {
    api.groupOp("new", name = gname.value.trim())
}
