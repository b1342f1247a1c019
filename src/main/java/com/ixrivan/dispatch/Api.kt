/*
 * Wraps a JSON HTTP API reached through a single index.php entry point, choosing the endpoint with
 * a path query parameter. Most calls build a request with request(), which attaches the stored
 * token and a JSON body, then run it through exec(), which parses the reply and throws on failure.
 * login() is the only method here that fills token, so calls that need it must follow a login.
 * Uploads, media and installer downloads build their requests directly. Top-level helpers
 * normalize the server base, read JSON arrays, pick people out of a reply, name direct chat rooms
 * and copy content URIs into the cache.
 */
package com.ixrivan.dispatch

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class Api(base: String) {
    /**
     * The initializer and the setter both pass through normalizeApiBase, so base is either empty
     * or an https address with no trailing slash or /api suffix.
     */
    var base = normalizeApiBase(base)
        set(value) { field = normalizeApiBase(value) }
    /**
     * Empty until login() stores the server's token; while it is blank, request() sends no X-Token
     * header.
     */
    var token = ""
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        // 下方拦截器把 http 请求改用 https 发送。
        .followRedirects(true)
        .followSslRedirects(true)
        .addInterceptor { chain ->
            val req = chain.request()
            val url = req.url
            if (url.scheme.equals("http", ignoreCase = true)) {
                val https = url.newBuilder().scheme("https").build()
                chain.proceed(req.newBuilder().url(https).build())
            } else {
                chain.proceed(req)
            }
        }
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Example: path "/chat" with query "room=a" yields base + "/api/index.php?path=chat&room=a".
     * The path is inserted unencoded, so callers encode their own query values.
     */
    private fun url(path: String, query: String = ""): String {
        val clean = path.trim().trimStart('/')
        val q = if (query.isBlank()) "" else "&$query"
        return "${base.trimEnd('/')}/api/index.php?path=$clean$q"
    }

    private fun request(path: String, method: String = "GET", json: JSONObject? = null, query: String = ""): Request.Builder {
        val b = Request.Builder().url(url(path, query))
        if (token.isNotBlank()) b.header("X-Token", token)
        // Any non-GET method gets a JSON body, an empty object when json is null, because OkHttp
        // requires a body for POST.
        if (method != "GET") b.method(method, (json ?: JSONObject()).toString().toRequestBody(jsonType))
        return b
    }

    private fun exec(req: Request): JSONObject {
        http.newCall(req).execute().use { res ->
            val body = res.body.string().ifBlank { "{}" }
            val data = JSONObject(body)
            // Throws on a non-2xx status, or on a reply with ok=false that also has an error
            // field; ok=false without error is returned as data. error() throws
            // IllegalStateException with the server's message, which may be empty, and a non-JSON
            // body throws JSONException from the line above.
            if (!res.isSuccessful || !data.optBoolean("ok", true) && data.has("error")) {
                error(data.optString("error", ""))
            }
            return data
        }
    }

    /** 健康检查（不带 token），出错时返回 false */
    fun health(): Boolean = try {
        // Built without request(), so no token is sent; any exception, including a non-JSON reply,
        // becomes false.
        exec(Request.Builder().url(url("health")).build()).optBoolean("ok")
    } catch (e: Exception) {
        false
    }

    fun login(username: String, password: String): JSONObject {
        val data = exec(request("login", "POST", JSONObject().put("username", username).put("password", password)).build())
        // optString gives an empty string when the reply lacks a token, which leaves later
        // requests without the X-Token header.
        token = data.optString("token")
        return data
    }

    fun register(username: String, password: String, name: String) {
        exec(request("register", "POST", JSONObject().put("username", username).put("password", password).put("display_name", name)).build())
    }

    fun password(old: String, new: String) {
        exec(request("password", "POST", JSONObject().put("old", old).put("new", new)).build())
    }

    fun snapshot(): JSONObject = exec(request("snapshot").build())
    /**
     * Returns an empty object rather than null when the reply has no user.
     */
    fun me(): JSONObject = exec(request("me").build()).optJSONObject("user") ?: JSONObject()

    fun profile(name: String, gender: String, org: String, post: String, phone: String, avatar: String): JSONObject {
        return exec(request("profile", "POST", JSONObject()
            .put("display_name", name)
            .put("gender", gender)
            .put("org_name", org)
            .put("post", post)
            .put("phone", phone)
            .put("avatar", avatar)).build()).optJSONObject("user") ?: JSONObject()
    }

    fun chat(room: String): List<JSONObject> {
        // The room is URL-encoded because direct room names contain ':' and '|'.
        val q = "room=" + URLEncoder.encode(room, "UTF-8")
        return exec(request("chat", query = q).build()).optJSONArray("items").list()
    }

    fun send(room: String, kind: String, body: String, fileId: Int = 0) {
        exec(request("chat", "POST", JSONObject().put("room", room).put("kind", kind).put("body", body).put("file_id", fileId)).build())
    }

    fun upload(file: File, mime: String): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaType()))
            .build()
        // Sent as the multipart form field "file"; the header is set here directly instead of
        // through request().
        val req = Request.Builder().url(url("upload")).header("X-Token", token).post(body).build()
        return exec(req)
    }

    fun media(id: Int): ByteArray {
        val req = Request.Builder().url(url("media", "id=$id")).header("X-Token", token).build()
        // Reads raw bytes without exec(), so a failed status throws a fixed message instead of the
        // server's error text.
        http.newCall(req).execute().use {
            if (!it.isSuccessful) error("文件下载失败")
            return it.body.bytes()
        }
    }

    fun call(to: String, kind: String, room: String = ""): JSONObject {
        return exec(request("call", "POST", JSONObject().put("action", "start").put("to", to).put("kind", kind).put("room", room)).build())
    }

    fun hangup(id: Int) {
        // Ids of zero or below return without contacting the server.
        if (id <= 0) return
        exec(request("call", "POST", JSONObject().put("action", "hangup").put("id", id)).build())
    }

    fun answer(id: Int) {
        exec(request("call", "POST", JSONObject().put("action", "answer").put("id", id)).build())
    }

    fun reject(id: Int) {
        exec(request("call", "POST", JSONObject().put("action", "reject").put("id", id)).build())
    }

    fun ptz(name: String, dir: String) {
        exec(request("ptz", "POST", JSONObject().put("name", name).put("dir", dir)).build())
    }

    fun groupOp(op: String, id: Int = 0, memberId: Int = 0, name: String = "") {
        exec(request("custom-group", "POST", JSONObject().put("op", op).put("id", id).put("member_id", memberId).put("name", name)).build())
    }

    fun locate(lat: Double, lng: Double) {
        exec(request("locate", "POST", JSONObject().put("lat", lat).put("lng", lng)).build())
    }

    fun live(peer: String, kind: String, fileId: Int) {
        exec(request("live", "POST", JSONObject().put("peer", peer).put("kind", kind).put("file_id", fileId)).build())
    }

    fun liveOf(name: String): JSONObject {
        val q = "name=" + URLEncoder.encode(name, "UTF-8")
        return exec(request("live", query = q).build())
    }

    /** 查询最新安装包信息（不带 token）。 */
    fun appRelease(): JSONObject = exec(Request.Builder().url(url("app")).build())

    /** 下载安装包到指定文件，已知总长时逐段回调 onProgress(0..100)。 */
    fun downloadApk(dest: File, onProgress: (Int) -> Unit) {
        // The derived client keeps the interceptor and connection pool but allows five minutes
        // between reads for large files.
        val client = http.newBuilder().readTimeout(5, TimeUnit.MINUTES).build()
        client.newCall(Request.Builder().url(url("app-file")).build()).execute().use { res ->
            if (!res.isSuccessful) error("安装包下载失败")
            val body = res.body
            val total = body.contentLength()
            body.byteStream().use { input ->
                FileOutputStream(dest).use { out ->
                    val buf = ByteArray(8192)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // contentLength is -1 when the length is unknown, so no progress is
                        // reported then; e.g. 4096 of 8192 bytes gives 50.
                        if (total > 0) onProgress(((done * 100) / total).toInt().coerceIn(0, 100))
                    }
                }
            }
        }
    }

    fun ops(kind: String, op: String, id: Int, note: String = "") {
        exec(request("ops", "POST", JSONObject().put("kind", kind).put("op", op).put("id", id).put("note", note)).build())
    }
}

fun normalizeApiBase(raw: String): String {
    var b = raw.trim().trimEnd('/')
    if (b.isBlank()) return ""
    // Always talk to the server over https, and drop a trailing /api or /api/index.php
    if (b.startsWith("http://", ignoreCase = true)) {
        b = "https://" + b.substring("http://".length)
    } else if (!b.startsWith("https://", ignoreCase = true)) {
        b = "https://" + b.removePrefix("//")
    }
    b = Regex("/api(/index\\.php)?$", RegexOption.IGNORE_CASE).replace(b, "")
    return b.trimEnd('/')
}

/**
 * A null array yields an empty list; each element must be an object, or getJSONObject throws.
 */
fun JSONArray?.list(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }
fun JSONObject.arr(key: String): List<JSONObject> = optJSONArray(key).list()
/**
 * Searches members by name first, then accounts by display_name, and otherwise returns a stub with
 * the name under both keys, so callers never get null.
 */
fun JSONObject.person(name: String): JSONObject =
    arr("members").firstOrNull { it.optString("name") == name }
        ?: arr("accounts").firstOrNull { it.optString("display_name") == name }
        ?: JSONObject().put("name", name).put("display_name", name)

/**
 * Sorting makes the result independent of argument order: ("bo", "al") and ("al", "bo") both give
 * "direct:al|bo".
 */
fun directRoom(a: String, b: String): String = listOf(a, b).sorted().joinToString("|").let { "direct:$it" }

@Throws(IOException::class)
fun copyUri(ctx: Context, uri: Uri, name: String): File {
    // Overwrites any cache file with the same name; if the resolver returns a null stream, the
    // file is left empty.
    val out = File(ctx.cacheDir, name)
    ctx.contentResolver.openInputStream(uri).use { input -> FileOutputStream(out).use { output -> input?.copyTo(output) } }
    return out
}
