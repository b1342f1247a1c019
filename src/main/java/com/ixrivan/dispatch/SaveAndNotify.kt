/*
 * Saves the profile on the IO dispatcher, caches the returned JSON in prefs, shows a toast and
 * then calls onSaved; a failure shows a toast instead.
 */
package com.ixrivan.dispatch

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun saveAndNotify(
    prefs: Prefs,
    ctx: Context,
    onSaved: (JSONObject) -> Unit,
    api: Api,
    name: MutableState<String>,
    gender: MutableState<String>,
    org: MutableState<String>,
    post: MutableState<String>,
    phone: MutableState<String>,
    avatar: MutableState<String>,
    saving: MutableState<Boolean>
) {
    try {
        val saved = withContext(Dispatchers.IO) {
            saveProfile(
                api = api,
                name = name,
                gender = gender,
                org = org,
                post = post,
                phone = phone,
                avatar = avatar
            )
        }
        prefs.userJson = saved.toString()
        Toast.makeText(ctx, "资料已保存", Toast.LENGTH_SHORT).show()
        onSaved(saved)
    } catch (e: CancellationException) {
        // Rethrown so that cancellation propagates instead of showing up as a failure toast.
        throw e
    } catch (e: Exception) {
        // Shows fixed fallback text when the exception carries no message.
        Toast.makeText(ctx, e.message ?: "保存失败", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on success, failure and cancellation, so saving is never left true.
        saving.value = false
    }
}
