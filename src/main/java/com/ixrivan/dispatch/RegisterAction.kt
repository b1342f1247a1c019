/*
 * Registers on the IO dispatcher, then toasts success and calls onBack; if registering throws,
 * only its message is toasted and onBack is skipped.
 */
package com.ixrivan.dispatch

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun registerAction(ctx: Context, onBack: () -> Unit, api: Api, user: MutableState<String>, pass: MutableState<String>) {
    try {
        withContext(Dispatchers.IO) { registerCall(api, user, pass) }
        // The message tells the user that registration succeeded and to log in.
        Toast.makeText(ctx, "注册成功，请登录", Toast.LENGTH_SHORT).show()
        onBack()
    } catch (e: Exception) {
        // An exception without a message shows an empty toast.
        Toast.makeText(ctx, e.message.orEmpty(), Toast.LENGTH_SHORT).show()
    }
}
