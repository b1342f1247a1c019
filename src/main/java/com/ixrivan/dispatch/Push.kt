package com.ixrivan.dispatch

import android.content.Context
import push.PushClient

/** Registers this device with the push service once; returns null when registered, else the error text. */
fun ensurePushRegistered(ctx: Context, api: Api, prefs: Prefs): String? = try {
    if (prefs.pushToken.isBlank()) prefs.pushToken = PushClient.register(ctx)
    null
} catch (e: Exception) {
    e.message ?: e.toString()
}
