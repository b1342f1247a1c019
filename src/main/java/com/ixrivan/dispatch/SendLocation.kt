package com.ixrivan.dispatch

import android.content.Context
import android.location.Location
import android.location.LocationManager
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sends the sender's own position as "name|x,y": the device's newest last known location, put on
// FieldMap's plane (the inverse of lat = 30.901 - (y - 40) * 0.00145, lng = 121.929 + (x - 63) * 0.00185).
// With no known location (or no permission) it toasts and sends nothing; a failed send throws to the caller.
internal suspend fun sendLocation(ctx: Context, api: Api, room: String, me: String) {
    val loc = lastLocation(ctx)
    if (loc == null) return toast(ctx, "无法获取当前位置")
    val x = (63 + (loc.longitude - 121.929) / 0.00185).roundToInt()
    val y = (40 + (30.901 - loc.latitude) / 0.00145).roundToInt()
    withContext(Dispatchers.IO) { api.send(room, "location", "$me|$x,$y") }
}

/** The newest last known location of the enabled providers; null when none (or no permission). */
internal fun lastLocation(ctx: Context): Location? {
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return lm.getProviders(true).mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
}
