/*
 * Logs in off the main thread, saves the token and user JSON to Prefs, and hands the user object
 * to onIn, toasting any failure.
 */
package com.ixrivan.dispatch

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun loginAction(
    prefs: Prefs,
    api: Api,
    onIn: (JSONObject) -> Unit,
    ctx: Context,
    user: MutableState<String>,
    pass: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Only the request runs on the IO dispatcher, so the toast and state writes below run on
        // the caller's context.
        val data = withContext(Dispatchers.IO) { loginRequest(api, user, pass) }
        prefs.token = api.token
        // If there is no user object, an empty string is saved and onIn gets an empty JSONObject.
        prefs.userJson = data.optJSONObject("user")?.toString().orEmpty()
        onIn(data.optJSONObject("user") ?: JSONObject())
    } catch (e: Exception) {
        Toast.makeText(ctx, e.message.orEmpty(), Toast.LENGTH_SHORT).show()
    } finally {
        // busy is reset after success and failure alike.
        busy.value = false
    }
}
