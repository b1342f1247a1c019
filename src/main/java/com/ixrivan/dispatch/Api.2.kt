package com.ixrivan.dispatch

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

fun normalizeApiBase(raw: String): String {
    var b = raw.trim().trimEnd(*charArrayOf())
    if (b.isBlank()) return ""
    // Always talk to the server over https, and drop a trailing /api or /api/index.php
    if (b.startsWith("http://", ignoreCase = true)) {
        b = "https://" + b.removePrefix("http://").removePrefix("HTTP://")
    } else if (!b.startsWith("https://", ignoreCase = true)) {
        b = "https://" + b.removePrefix("//")
    }
    b = Regex("/api(/index\\.php)?$", RegexOption.IGNORE_CASE).replace(b, "")
    return b.trimEnd(*charArrayOf())
}

fun JSONArray?.list(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }
fun JSONObject.arr(key: String): List<JSONObject> = optJSONArray(key).list()
fun JSONObject.person(name: String): JSONObject =
    arr("members").firstOrNull { it.optString("name") == name }
        ?: arr("accounts").firstOrNull { it.optString("display_name") == name }
        ?: JSONObject().put("name", name).put("display_name", name)

fun directRoom(a: String, b: String): String = listOf(a, b).sorted().joinToString("|").let { "direct:$it" }

@Throws(IOException::class)
fun copyUri(ctx: Context, uri: Uri, name: String): File {
    val out = File(ctx.cacheDir, name)
    ctx.contentResolver.openInputStream(uri).use { input -> FileOutputStream(out).use { output -> input?.copyTo(output) } }
    return out
}
