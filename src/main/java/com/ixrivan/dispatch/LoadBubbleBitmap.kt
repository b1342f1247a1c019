package com.ixrivan.dispatch

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import org.json.JSONObject

suspend fun loadBubbleBitmap(api: Api, msg: JSONObject): Bitmap? =
    runCatching {
        // optInt gives 0 when "file_id" is missing or not a number, so media is asked for id 0.
        val bytes = api.media(msg.optInt("file_id"))
        // Bytes that are not a decodable image give null, as does any exception thrown above.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()
