/*
 * The signed-in main screen with four bottom tabs (map, work, contacts, settings), plus a list-row
 * helper and a few simple screens. MainShell owns the selected tab and reports the device's
 * location while it is composed. Contacts draws the snapshot as cases, then groups, then members,
 * with collapse state; below that come custom groups, a field to create a group, and devices that
 * open a monitor. Every navigation goes out through onOpen with a Screen value, and onSnap hands a
 * refreshed snapshot back after a group is created.
 */
package com.ixrivan.dispatch

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Sos
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 主界面：地图 / 待办 / 通讯录 / 设置
@Composable
fun MainShell(api: Api, snap: JSONObject, me: String, username: String, role: String, onOpen: (Screen) -> Unit, onSnap: (JSONObject) -> Unit, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var tab by remember { mutableIntStateOf(0) }

    // 本机位置上报：先报最近一次定位，之后随定位更新上报
    DisposableEffect(Unit) {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Each fix is posted to api.locate on the IO dispatcher and its errors are ignored; the
        // jobs run on the shell's scope, so unfinished posts are cancelled when the shell leaves.
        val post = LocationListener { l -> scope.launch(Dispatchers.IO) { runCatching { api.locate(l.latitude, l.longitude) } } }
        try {
            // Any last known fix returned by lastLocation goes through the same listener, so a
            // position is reported right away.
            lastLocation(ctx)?.let(post::onLocationChanged)
            // GPS updates arrive at most every 10,000 ms and only after 10 metres of movement;
            // without location permission the SecurityException is caught and nothing is reported.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 10f, post)
        } catch (_: SecurityException) {
            // 未授权定位：不上报
        }
        // Removing the listener on dispose stops reporting once the shell leaves composition.
        onDispose { lm.removeUpdates(post) }
    }

    Column(Modifier.fillMaxSize().background(Paper)) {
        Box(Modifier.weight(1f)) {
            // Tabs 0 to 2 are fixed screens, and any other value shows settings; the bar below
            // only sets 0 to 3.
            when (tab) {
                0 -> Column { TopBar(AppTitle); FieldMap(api, snap) }
                // WorkTab's last callback switches to the settings tab (3).
                1 -> WorkTab(api, snap, me, onOpen) { tab = 3 }
                2 -> Contacts(api, snap, onOpen, onSnap)
                else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    TopBar("设置")
                    AccountBanner(me, username, role, { onOpen(Screen.Account) }, api, snap.person(me).optString("avatar"))
                    listOf(
                        Triple("个人资料", Icons.Filled.Person, Screen.Account),
                        Triple("修改密码", Icons.Filled.Lock, Screen.Password),
                        Triple("通知", Icons.Filled.Notifications, Screen.Notices),
                        Triple("指令消息", Icons.Filled.Inbox, Screen.Inbox),
                        Triple("录像上传", Icons.Filled.VideoLibrary, Screen.Records),
                        Triple("内存", Icons.Filled.Storage, Screen.Storage),
                        Triple("关于", Icons.Filled.Info, Screen.About),
                        Triple("推荐", Icons.Filled.Share, Screen.Recommend),
                        Triple("紧急呼叫", Icons.Filled.Sos, Screen.Emergency),
                    ).forEach { (label, icon, s) -> Entry(label, "", { onOpen(s) }) { Mark(icon, if (s == Screen.Emergency) Danger else Signal) } }
                    // Check-update only increments UpgradeSignals.tick; nothing else happens here.
                    Entry("检查更新", "", { UpgradeSignals.tick.intValue++ }) { Mark(Icons.Filled.SystemUpdate) }
                    Entry("退出登录", "", onLogout) { Mark(Icons.AutoMirrored.Filled.Logout, Danger) }
                }
            }
        }
        NavigationBar(containerColor = Card) {
            // A list index i matches the when branch above: 0 map, 1 work, 2 contacts, 3 settings.
            listOf("地图" to Icons.Filled.Map, "待办" to Icons.AutoMirrored.Filled.Assignment, "通讯录" to Icons.Filled.Contacts, "设置" to Icons.Filled.Settings).forEachIndexed { i, (label, icon) ->
                NavigationBarItem(tab == i, { tab = i }, { Icon(icon, null) }, label = { Text(label) },
                    colors = NavigationBarItemDefaults.colors(selectedIconColor = Signal, selectedTextColor = Signal, unselectedIconColor = Muted, unselectedTextColor = Muted, indicatorColor = Signal.copy(alpha = 0.12f)))
            }
        }
    }
}

// 通讯录：案件 → 组织群组 → 人员，自建群组，设备
@Composable
private fun Contacts(api: Api, snap: JSONObject, onOpen: (Screen) -> Unit, onSnap: (JSONObject) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // null = 全部展开
    val openCases = remember { mutableStateOf<Set<String>?>(null) }
    val openGroups = remember { mutableStateOf<Set<Int>?>(null) }
    val gname = remember { mutableStateOf("") }
    val groups = snap.arr("groups")
    // Cases keep the order in which groups first name them, each once; a group without a "case"
    // value falls under the empty case.
    val cases = groups.map { it.optString("case") }.distinct()
    // A null state resolves to every case (and every group id below), so everything starts
    // expanded; CaseRow gets the state, the resolved set and the full case list.
    val caseOpen = openCases.value ?: cases.toSet()
    val groupOpen = openGroups.value ?: groups.map { it.optInt("id") }.toSet()
    val members = snap.arr("members")
    Column(Modifier.fillMaxSize()) {
        TopBar("通讯录")
        LazyColumn(Modifier.weight(1f)) {
            cases.forEach { c ->
                item { CaseRow(c, openCases, caseOpen, cases) }
                // The groups are filtered again for each case; only expanded cases list their
                // groups.
                if (c in caseOpen) groups.filter { it.optString("case") == c }.forEach { g ->
                    val gid = g.optInt("id")
                    // A member shows only under the group whose id equals its group_id.
                    val people = members.filter { it.optInt("group_id") == gid }
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f)) { ContactsGroupItem(groups, gid, openGroups, groupOpen, g, people) }
                            IconButton({ onOpen(Screen.Group(gid, g.optString("name"), false)) }) { Icon(Icons.AutoMirrored.Filled.Chat, "进入群组", tint = Signal) }
                        }
                    }
                    // Member rows appear only for expanded groups; the 44.dp start indent places
                    // them under their group.
                    if (gid in groupOpen) items(people) { m ->
                        val on = m.optInt("online") == 1
                        // Members count as online when "online" is 1, while devices below use the
                        // string "online" in "status".
                        Entry(m.optString("name"), if (on) "在线" else "离线", PersonOpenAction(onOpen, m), 44.dp,
                            end = { Box(Modifier.size(8.dp).clip(CircleShape).background(if (on) Online else Line)) }) {
                            FacePhoto(api, m.optString("avatar"), m.optString("name"))
                        }
                    }
                }
            }
            item { Section("自建群组") }
            items(snap.arr("custom_groups")) { g ->
                Entry(g.optString("name"), "${g.optJSONArray("members")?.length() ?: 0} 人", GroupOpenAction(onOpen, g)) { Mark(Icons.Filled.Forum) }
            }
            item {
                Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    AppField(gname.value, { gname.value = it }, "新建群组", Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    ActionBtn("新建", Icons.Filled.Add, {
                        scope.launch {
                            // 建好后立刻拉一次快照，新群组马上出现
                            runCatching { withContext(Dispatchers.IO) { createGroup(api, gname); api.snapshot() } }
                                .onSuccess { gname.value = ""; onSnap(it); toast(ctx, "已创建") }
                                .onFailure { toast(ctx, it.message.orEmpty()) }
                        }
                    })
                }
            }
            item { Section("设备") }
            items(snap.arr("devices")) { d ->
                val on = d.optString("status") == "online"
                // The monitor receives the online state from the snapshot, which MonitorScreen
                // replaces with the polled value once it arrives.
                Entry(d.optString("name"), "${d.optString("code")} · ${if (on) "在线" else "离线"}", { onOpen(Screen.Monitor(d.optString("name"), d.optString("code"), on)) }) {
                    Mark(Icons.Filled.Videocam, if (on) Online else Muted)
                }
            }
        }
    }
}

/**
 * Small grey section header placed between lists.
 */
@Composable
private fun Section(title: String) = Text(title, color = Muted, fontSize = 12.sp, modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 4.dp))

// 列表行：左侧图标/头像，标题与副标题，右侧箭头
@Composable
private fun Entry(title: String, sub: String, onClick: () -> Unit, start: Dp = 16.dp, end: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Muted) }, lead: @Composable () -> Unit) {
    // The whole row is clickable; start sets the left indent, and end defaults to a right-pointing
    // arrow.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = start, end = 16.dp, top = 10.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        lead()
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Ink, fontSize = 15.sp)
            // An empty subtitle is left out, so the settings entries, which pass "", show a single
            // line.
            if (sub.isNotEmpty()) Text(sub, color = Muted, fontSize = 12.sp)
        }
        end()
    }
}

/**
 * Each pair shows as a title over a body text, followed by a divider.
 */
@Composable
fun SimpleListScreen(title: String, rows: List<Pair<String, String>>, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Paper)) {
        TopBar(title, onBack = onBack)
        LazyColumn(Modifier.fillMaxSize()) {
            items(rows) { (t, b) ->
                Column(Modifier.fillMaxWidth().clickable(onClick = NoOpAction).padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(t, color = Ink, fontSize = 15.sp)
                    Text(b, color = Muted, fontSize = 13.sp)
                }
                HorizontalDivider(color = Line)
            }
        }
    }
}

@Composable
fun EmergencyScreen(onBack: () -> Unit, onCall: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Paper)) {
        TopBar("紧急呼叫", onBack = onBack)
        // This screen only shows the button; the choice of whom to call is made by onCall.
        Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
            Mark(Icons.Filled.Sos, Danger)
            Text("一键发起视频呼叫：优先呼叫在线的同事，无人在线时呼叫指挥台", color = Muted, fontSize = 14.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(vertical = 20.dp))
            ActionBtn("一键呼叫", Icons.Filled.Videocam, onCall, Modifier.fillMaxWidth().height(64.dp), danger = true)
        }
    }
}
