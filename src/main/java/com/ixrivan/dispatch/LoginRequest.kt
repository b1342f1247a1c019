/*
 * Sends the trimmed user name and the untrimmed password from the state holders to api.login.
 */
package com.ixrivan.dispatch

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loginRequest(api: Api, user: MutableState<String>, pass: MutableState<String>): JSONObject = api.login(user.value.trim(), pass.value)
