/*
 * Sets up the activity and runs a Compose screen stack in which the top entry of a state list
 * decides what is drawn. Root chooses the first screen from the saved token and user record, then,
 * while signed in, polls the server snapshot every two seconds. Each snapshot is shared with all
 * screens and is also checked for new ringing calls, which push a call screen. Screens move
 * between each other only through the push and pop closures or by clearing the list.
 */
package com.ixrivan.dispatch

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = Prefs(this)
        // The Api takes its base address and token from Prefs before any composition, so the first
        // poll already runs with the saved session.
        val api = Api(prefs.base).apply { token = prefs.token }
        setContent { DispatchTheme { Root(api, prefs) } }
    }
}

/**
 * A helper that shows a short Toast with the given text.
 */
fun toast(ctx: Context, text: String) = Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()

@Composable
private fun Root(api: Api, prefs: Prefs) {
    val ctx = LocalContext.current

    // If the stored user JSON fails to parse, user starts as null, and the stack then starts at
    // Login even when a token is saved.
    var user by remember { mutableStateOf(runCatching { JSONObject(prefs.userJson) }.getOrNull()) }
    var snap by remember { mutableStateOf(JSONObject()) }
    val nav = remember {
        mutableStateListOf<Screen>(if (prefs.token.isNotBlank() && user != null) Screen.Main else Screen.Login)
    }
    fun push(s: Screen) { nav.add(s) }
    // pop never removes the last entry, so nav.last() below always has a screen to return.
    fun pop() { if (nav.size > 1) nav.removeAt(nav.lastIndex) }

    val top = nav.last()
    val me = user?.optString("display_name").orEmpty()
    val username = user?.optString("username").orEmpty()
    val role = user?.optString("role").orEmpty()

    // 启动即申请相机、麦克风和定位权限
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    LaunchedEffect(Unit) {
        ask.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION))
    }

    // 来电检测：seenCall 记录已处理的最大呼叫 ID，armedCall 表示是否已建立基准
    var seenCall by remember { mutableIntStateOf(0) }
    var armedCall by remember { mutableStateOf(false) }

    // 每 2 秒轮询一次快照，并检测新的来电
    LaunchedEffect(me, api.token) {
        // The effect is keyed on me and api.token, so signing in or out cancels the loop and
        // starts it again, and the baseline is rebuilt each time. After logout, me is blank, so
        // the restarted effect returns here and polling stops.
        if (api.token.isBlank() || me.isBlank()) return@LaunchedEffect
        armedCall = false; seenCall = 0
        while (isActive) {
            // A failed request gives null, which keeps the previous snap, and the loop simply
            // tries again after the delay.
            val data = withContext(Dispatchers.IO) { runCatching { api.snapshot() }.getOrNull() }
            if (data != null) {
                snap = data

                // 把挂在本人身上且处于 'ring' 状态的呼叫找出来
                val ring = data.arr("calls").filter { it.optString("to_name") == me && it.optString("status") == "ring" }
                // When nothing is ringing, latest is 0, which is never greater than seenCall, so
                // no call is shown.
                val latest = ring.maxOfOrNull { it.optInt("id") } ?: 0
                if (!armedCall) { // 第一次轮询，把已经存在的呼叫 ID 设为基准，防止弹出过期的来电
                    seenCall = latest; armedCall = true
                } else if (latest > seenCall) { // 发现有新的呼叫 ID 刚蹦出来
                    // For example, with a baseline of 5 and ringing ids 5 and 7, c is call 7 and
                    // seenCall becomes 7. A later ringing id of 6 is then ignored. seenCall also
                    // advances when a call screen is already open, so that call will not pop up
                    // later.
                    val c = ring.maxBy { it.optInt("id") }; seenCall = c.optInt("id")
                    if (nav.last() !is Screen.Call) { // 如果用户并没有正在通话中
                        Toast.makeText(ctx, "${c.optString("from_name")} 来电", Toast.LENGTH_SHORT).show()
                        // 直接压出通话屏幕
                        push(Screen.Call(c.optString("from_name"), c.optString("kind").ifBlank { "video" }, directRoom(me, c.optString("from_name")), c.optInt("id")))
                    }
                }
            }
            delay(2000)
        }
    }

    UpgradeLayer(api) {
    when (val s = top) {
        // After a successful login, the stack is replaced by Main instead of having Main pushed,
        // so going back cannot reach Login.
        Screen.Login -> LoginScreen(api, prefs, {
            user = it
            nav.clear()
            nav.add(Screen.Main)
        }) { push(Screen.Register) }

        Screen.Register -> RegisterScreen(api) { pop() }

        Screen.Main -> MainShell(
            api,
            snap,
            me,
            username,
            role,
            { push(it) },
            { snap = it },
            {
                // Clearing user also blanks me, and that change is what stops the polling loop
                // above.
                prefs.clearSession()
                api.token = ""
                user = null
                nav.clear()
                nav.add(Screen.Login)
            },
        )

        is Screen.Chat -> ChatScreen(api, me, s.room, s.title, { pop() }, { push(Screen.Call(s.title, it, s.room)) }) { push(Screen.Profile(s.title)) }

        is Screen.Profile -> ProfileScreen(api, snap, me, s.name, { pop() }, { push(Screen.Chat(directRoom(me, s.name), s.name)) }) { push(Screen.Call(s.name, it, directRoom(me, s.name))) }

        is Screen.Group -> GroupScreen(api, snap, s.id, s.name, s.custom, { pop() }, { push(Screen.Chat(if (s.custom) "custom:${s.id}" else "org:${s.id}", s.name)) }, { push(Screen.Board(if (s.custom) "custom:${s.id}" else "org:${s.id}", s.name)) }) { push(Screen.Call(s.name, it, if (s.custom) "custom:${s.id}" else "org:${s.id}")) }

        is Screen.Call -> CallScreen(api, me, s.peer, s.kind, s.room, s.incomingId, snap, { pop() })

        is Screen.Monitor -> MonitorScreen(api, s.name, s.code, s.online, { pop() })

        is Screen.Board -> BoardScreen(api, s.room, s.title, { pop() })

        Screen.Emergency -> EmergencyScreen({ pop() }) {
            // The target is the first online member other than me. If there is none, the call goes
            // to the fixed console label.
            val target = snap.arr("members").firstOrNull { it.optString("name") != me && it.optInt("online") == 1 }?.optString("name") ?: "指挥台"
            push(Screen.Call(target, "video", directRoom(me, target)))
        }

        Screen.Password -> PasswordScreen(api) { pop() }

        Screen.Notices -> SimpleListScreen("通知", snap.arr("notices").map { it.optString("title") to it.optString("body") }) { pop() }

        Screen.Inbox -> {
            // Only messages whose peer equals me are shown. A blank title or kind falls back to a
            // default, and a placeholder row appears when the list is empty.
            val rows = snap.arr("messages").filter { it.optString("peer") == me }.map { "${it.optString("title").ifBlank { "调度台" }} · ${it.optString("kind").ifBlank { "指令" }} · ${it.optString("created_at")}" to it.optString("body") }.ifEmpty { listOf("暂无指令" to "调度台下发的指令会出现在这里") }
            SimpleListScreen("指令消息", rows) { pop() }
        }

        // If the version lookup throws or the version name is blank, "1.1" is shown instead.
        Screen.About -> SimpleListScreen("关于", listOf("示例视频调度" to "行业版 ${runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull().orEmpty().ifBlank { "1.1" }}", "示例智能" to "https://dispatch.example")) { pop() }

        Screen.Recommend -> SimpleListScreen("推荐", listOf("调度台" to "把 https://dispatch.example 发给同事一起值守")) { pop() }

        Screen.Storage -> {
            // The size counts every file under cacheDir recursively. Integer division drops the
            // remainder, so 2047 bytes shows as 1 KB.
            val size = ctx.cacheDir.walk().filter { it.isFile }.sumOf { it.length() }
            SimpleListScreen("内存", listOf("缓存" to "${size / 1024} KB", "说明" to "语音、视频和文件先缓存在本机，再上传到调度服务器")) { pop() }
        }

        // File rows come first, followed by photo rows.
        Screen.Records -> SimpleListScreen("录像上传", snap.arr("files").map { it.optString("name") to "${it.optString("device_code")} ${it.optString("start_at")}" } + snap.arr("photos").map { it.optString("title") to it.optString("created_at") }) { pop() }

        // With no user loaded, the account screen gets an empty JSONObject. Saving replaces user
        // and pops the screen.
        Screen.Account -> AccountScreen(api, prefs, user ?: JSONObject(), { user = it; pop() }) { pop() }
    }
    }
}
