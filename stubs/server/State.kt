// A stand-in for the dispatch server, which is not part of this code: its in-memory state, loaded from stubs/seed.json.
package stubs

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

class Upload(val name: String, val mime: String, val bytes: ByteArray)

class State(seed: JSONObject) {
    val accounts: JSONArray = seed.getJSONArray("accounts") // with "password"
    val members: JSONArray = seed.getJSONArray("members")
    val groups: JSONArray = seed.getJSONArray("groups")
    val customGroups: JSONArray = seed.getJSONArray("custom_groups")
    val devices: JSONArray = seed.getJSONArray("devices") // each with ptz {pan,tilt,zoom}
    val calls: JSONArray = seed.getJSONArray("calls")
    val messages: JSONArray = seed.getJSONArray("messages")
    val alarms: JSONArray = seed.getJSONArray("alarms")
    val tickets: JSONArray = seed.getJSONArray("tickets")
    val notices: JSONArray = seed.getJSONArray("notices")
    val files: JSONArray = seed.getJSONArray("files")
    val photos: JSONArray = seed.getJSONArray("photos")
    val chat: JSONArray = seed.getJSONArray("chat")
    /** {version,note,apk,policy:{prompt,force,min_version}}; version "" means no release. */
    val release: JSONObject = seed.getJSONObject("release")
    var apk: ByteArray = File(release.getString("apk")).readBytes()
    val tokens = HashMap<String, String>() // token -> username
    val uploads = HashMap<Int, Upload>()
    val lives = HashMap<String, JSONObject>() // sharer's name -> {from,peer,kind,file_id,at}

    init {
        devices.objs().forEach { if (!it.has("ptz")) it.put("ptz", JSONObject("{pan:0,tilt:0,zoom:1}")) }
    }

    fun account(username: String?) = accounts.find { it.optString("username") == username }
    fun memberOf(username: String) = members.find { it.optString("username") == username }

    /** A member as the snapshot shows it: its account's name and profile over its own fields. */
    fun member(m: JSONObject): JSONObject {
        val o = JSONObject(m.toString())
        val a = account(m.optString("username").ifBlank { null })
        for (k in listOf("role", "post", "phone", "gender", "org_name", "avatar")) o.put(k, (a ?: m).optString(k))
        return o.put("name", a?.optString("display_name") ?: m.optString("name"))
    }

    fun user(a: JSONObject) = JSONObject(a.toString()).apply { remove("password") }

    fun snapshot(): JSONObject = JSONObject().put("ok", true)
        .put("members", JSONArray(members.objs().map(::member)))
        .put("accounts", JSONArray(accounts.objs().map(::user)))
        .put("groups", groups).put("custom_groups", customGroups).put("devices", devices).put("calls", calls)
        .put("messages", messages).put("alarms", alarms).put("tickets", tickets)
        .put("notices", notices).put("files", files).put("photos", photos)

    /** Name links (custom group owners and members, orders) follow a renamed account. */
    fun rename(old: String, new: String) {
        customGroups.objs().forEach { g ->
            if (g.optString("owner") == old) g.put("owner", new)
            val ms = g.getJSONArray("members")
            for (i in 0 until ms.length()) if (ms.getString(i) == old) ms.put(i, new)
        }
        messages.objs().forEach { if (it.optString("peer") == old) it.put("peer", new) }
    }

    companion object {
        fun load() = State(JSONObject(File("stubs/seed.json").readText()))
    }
}

fun JSONArray.objs(): List<JSONObject> = List(length()) { getJSONObject(it) }
fun JSONArray.find(p: (JSONObject) -> Boolean): JSONObject? = objs().firstOrNull(p)
fun JSONArray.nextId() = (objs().maxOfOrNull { it.optInt("id") } ?: 0) + 1
fun JSONArray.add(o: JSONObject): JSONObject = o.also { put(it.put("id", nextId())) }
fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
