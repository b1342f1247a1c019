package com.ixrivan.dispatch

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Copies the picked content locally, uploads it and posts it to the room as an image, video or file message.
internal suspend fun pickAndSend(ctx: Context, uri: Uri, api: Api, room: String) {
    try {
        val file = copyUri(ctx, uri, "file-${System.currentTimeMillis()}")
        // An unknown type from the resolver falls back to generic binary, which is then sent as a
        // file.
        val mime = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
        val kind = when {
            mime.startsWith("image") -> "image"
            mime.startsWith("video") -> "video"
            else -> "file"
        }
        val up = withContext(Dispatchers.IO) { api.upload(file, mime) }
        // Send runs only after the upload returns, because it needs the uploaded name and id.
        withContext(Dispatchers.IO) { api.send(room, kind, up.optString("name"), up.optInt("id")) }
    } catch (e: Exception) {
        Toast.makeText(ctx, e.message, Toast.LENGTH_SHORT).show()
    }
}
