// A stand-in for the dispatch server, which is not part of this code: HTTPS on 127.0.0.1, /api/index.php?path=NAME.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

object DispatchStub {
    /** https://localhost:PORT; the server starts on first use, once per class loader. */
    val base: String by lazy { start() }

    @Volatile var state: State = State.load()
        private set

    /** Fresh state from stubs/seed.json. */
    fun reset() = synchronized(this) { state = State.load() }

    private class Fail(val code: Int, msg: String) : Exception(msg)
    private class Raw(val bytes: ByteArray, val mime: String)
    private fun fail(code: Int, msg: String): Nothing = throw Fail(code, msg)
    private val OPEN = setOf("health", "login", "register", "app", "app-file")

    private fun start(): String {
        // One certificate per JVM (the app's and Robolectric's class loaders each get a server), trusted via the trust store.
        val pem = System.getProperty("dispatch.stub.pem") ?: HeldCertificate.Builder().commonName("localhost")
            .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build()
            .let { it.certificatePem() + it.privateKeyPkcs8Pem() }.also { System.setProperty("dispatch.stub.pem", it) }
        val held = HeldCertificate.decode(pem)
        System.getProperty("javax.net.ssl.trustStore")?.let { path ->
            val ks = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"))
            ks.load(null, null)
            ks.setCertificateEntry("dispatch-stub", held.certificate)
            FileOutputStream(path).use { ks.store(it, System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray()) }
        }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(held).build().sslContext())
        server.createContext("/api/index.php", ::handle)
        server.start()
        return "https://localhost:${server.address.port}"
    }

    private fun handle(ex: HttpExchange) {
        val raw = ex.requestBody.readBytes()
        var code = 200
        val out = try {
            synchronized(this) { route(ex, raw) }
        } catch (e: Fail) {
            code = e.code; JSONObject().put("ok", false).put("error", e.message)
        }
        val (bytes, mime) = if (out is Raw) out.bytes to out.mime else out.toString().toByteArray() to "application/json; charset=utf-8"
        ex.responseHeaders.add("Content-Type", mime)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, raw: ByteArray): Any {
        val s = state
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val path = q["path"].orEmpty()
        val post = ex.requestMethod == "POST"
        val j = if (post && ex.requestHeaders.getFirst("Content-Type")?.startsWith("multipart") != true)
            JSONObject(String(raw).ifBlank { "{}" }) else JSONObject()
        val me = s.account(s.tokens[ex.requestHeaders.getFirst("X-Token")]) ?: JSONObject()
        if (path !in OPEN && !me.has("username")) fail(401, "未登录或登录已过期")
        val my = me.optString("display_name")
        val ok = JSONObject().put("ok", true)
        fun <T> T?.or404(what: String): T = this ?: fail(404, "${what}不存在")
        fun byId(a: JSONArray, what: String) = a.find { it.optInt("id") == j.optInt("id") }.or404(what)
        fun say(room: String, kind: String, body: String, fileId: Int) = s.chat.add(JSONObject().put("room", room).put("sender", my)
            .put("kind", kind).put("body", body).put("file_id", fileId).put("created_at", now()))
        return when (if (path == "chat" || path == "live") "$path ${ex.requestMethod}" else path) {
            "health" -> ok
            "login" -> {
                val a = s.accounts.find { it.optString("username") == j.optString("username") && it.optString("password") == j.optString("password") }
                    ?: fail(401, "账号或密码错误")
                val token = UUID.randomUUID().toString().replace("-", "")
                s.tokens[token] = a.getString("username")
                ok.put("token", token).put("user", s.user(a))
            }
            "register" -> {
                val u = j.optString("username").trim()
                if (u.isBlank() || j.optString("password").length < 6) fail(400, "密码至少 6 位")
                if (s.account(u) != null) fail(409, "账号已存在")
                s.accounts.add(JSONObject().put("username", u).put("password", j.optString("password"))
                    .put("display_name", j.optString("display_name").ifBlank { u }).put("role", "队员"))
                s.members.add(JSONObject().put("username", u).put("online", 0).put("lat", 0).put("lng", 0).put("x", 0).put("y", 0).put("group_id", 0))
                ok
            }
            "password" -> {
                if (me.optString("password") != j.optString("old")) fail(400, "原密码错误")
                me.put("password", j.optString("new")); ok
            }
            "snapshot" -> s.snapshot()
            "me" -> ok.put("user", s.user(me))
            "profile" -> {
                for (k in listOf("display_name", "gender", "org_name", "post", "phone", "avatar")) if (j.has(k)) me.put(k, j.optString(k))
                s.rename(my, me.optString("display_name"))
                ok.put("user", s.user(me))
            }
            "chat GET" -> ok.put("items", JSONArray(s.chat.objs().filter { it.optString("room") == q["room"] }))
            "chat POST" -> ok.put("item", say(j.optString("room"), j.optString("kind"), j.optString("body"), j.optInt("file_id")))
            "upload" -> {
                val text = String(raw, Charsets.ISO_8859_1)
                val boundary = "--" + ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=").trim('"')
                val part = text.split(boundary).firstOrNull { "name=\"file\"" in it.substringBefore("\r\n\r\n") } ?: fail(400, "缺少文件")
                val head = part.substringBefore("\r\n\r\n")
                val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: "file"
                val up = Upload(String(name.toByteArray(Charsets.ISO_8859_1)),
                    Regex("(?i)content-type: *(\\S+)").find(head)?.groupValues?.get(1) ?: "application/octet-stream",
                    part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
                val id = s.uploads.size + 1
                s.uploads[id] = up
                ok.put("id", id).put("name", up.name).put("mime", up.mime).put("size", up.bytes.size)
            }
            "media" -> s.uploads[q["id"]?.toIntOrNull()].or404("文件").let { Raw(it.bytes, it.mime) }
            "call" -> when (val action = j.optString("action")) {
                "start" -> {
                    val c = s.calls.add(JSONObject().put("from_name", my).put("to_name", j.optString("to")).put("kind", j.optString("kind"))
                        .put("room", j.optString("room")).put("status", "ring").put("created_at", now()))
                    // A call started from a room leaves its record there as a chat message from the caller.
                    if (j.optString("room").isNotBlank()) say(j.optString("room"), j.optString("kind") + "-call", "", 0)
                    ok.put("id", c.getInt("id")).put("call", c)
                }
                "answer", "reject", "hangup" -> {
                    byId(s.calls, "通话").put("status", mapOf("answer" to "talk", "reject" to "rejected", "hangup" to "ended")[action]); ok
                }
                else -> fail(400, "未知操作")
            }
            "ptz" -> {
                val d = s.devices.find { it.optString("name") == j.optString("name") || it.optString("code") == j.optString("name") }.or404("设备")
                val p = d.getJSONObject("ptz")
                val (k, step) = mapOf("up" to ("tilt" to 10), "down" to ("tilt" to -10), "left" to ("pan" to -10), "right" to ("pan" to 10),
                    "zoom-in" to ("zoom" to 1), "zoom-out" to ("zoom" to -1))[j.optString("dir")] ?: fail(400, "未知方向")
                p.put(k, p.getInt(k) + step)
                if (p.getInt("zoom") < 1) p.put("zoom", 1)
                ok.put("ptz", p)
            }
            "custom-group" -> {
                val op = j.optString("op")
                val g = if (op == "new") s.customGroups.add(JSONObject().put("name", j.optString("name")).put("owner", my).put("members", JSONArray().put(my)))
                    else byId(s.customGroups, "群组")
                val ms = g.getJSONArray("members")
                fun who() = s.member(s.members.find { it.optInt("id") == j.optInt("member_id") }.or404("成员")).getString("name")
                when (op) {
                    "new" -> {}
                    "add" -> who().let { if (it !in ms.names()) ms.put(it) }
                    "remove" -> who().let { n -> ms.names().indexOf(n).let { if (it >= 0) ms.remove(it) } }
                    "delete" -> s.customGroups.remove(s.customGroups.objs().indexOf(g))
                    else -> fail(400, "未知操作")
                }
                ok.put("group", g)
            }
            "locate" -> {
                s.memberOf(me.getString("username")).or404("成员").put("lat", j.getDouble("lat")).put("lng", j.getDouble("lng")); ok
            }
            "live POST" -> {
                s.lives[my] = JSONObject().put("from", my).put("peer", j.optString("peer")).put("kind", j.optString("kind"))
                    .put("file_id", j.optInt("file_id")).put("at", now()); ok
            }
            "live GET" -> {
                val n = q["name"].orEmpty()
                val d = s.devices.find { it.optString("name") == n || it.optString("code") == n }
                val m = s.members.objs().map(s::member).find { it.optString("name") == n }
                ok.put("name", n).put("online", if (d != null) (if (d.optString("status") == "online") 1 else 0) else m?.optInt("online") ?: 0)
                    .put("ptz", d?.getJSONObject("ptz") ?: JSONObject("{pan:0,tilt:0,zoom:1}"))
                    .put("live", s.lives[n] ?: s.lives.values.lastOrNull { it.optString("peer") == n } ?: JSONObject.NULL)
            }
            "app" -> ok.put("latest", if (s.release.optString("version").isBlank()) JSONObject.NULL else JSONObject()
                .put("version", s.release.getString("version")).put("note", s.release.optString("note")).put("size", s.apk.size))
                .put("policy", s.release.getJSONObject("policy"))
            "app-file" -> if (s.release.optString("version").isBlank()) fail(404, "暂无安装包") else Raw(s.apk, "application/vnd.android.package-archive")
            "ops" -> {
                when ("${j.optString("kind")} ${j.optString("op")}") {
                    "alarm confirm" -> byId(s.alarms, "告警").put("status", "confirmed")
                    "alarm false" -> byId(s.alarms, "告警").put("status", "false")
                    "ticket feedback" -> byId(s.tickets, "工单").put("status", "done").put("note", j.optString("note"))
                    else -> fail(400, "未知操作")
                }
                ok
            }
            else -> fail(404, "未知接口")
        }
    }

    private fun JSONArray.names() = List(length()) { get(it) }
}
