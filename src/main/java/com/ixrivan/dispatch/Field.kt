/*
 * Renders field positions on a web map and builds the to-do tab. FieldMap turns the snapshot's
 * members and devices into a JSON pin list and keeps it in the WebView's tag. pushPins sends that
 * list into the embedded page whenever the page finishes loading or the pins change. The page's
 * showPins draws the markers, and a list pushed before the page is ready waits in a pending slot.
 * WorkTab filters messages for the current user, switches among three lists with a remembered
 * sub-tab index, and shares one note dialog whose text and target ticket live in remembered state.
 */
package com.ixrivan.dispatch

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** 高德地图：WebView + 本地 Leaflet（assets/leaflet），瓦片走高德公共服务。 */
@Composable
fun FieldMap(api: Api, snap: JSONObject, showDevices: Boolean = true) {
  // 把所有点重算成 [{name,lat,lng,on,kind}] JSON，塞进 WebView
  val pins = remember(snap, showDevices) {
    // out collects one object per member and then one per device, so members always come first.
    val out = JSONArray()
    snap.arr("members").forEach { m ->
      val lat = m.optDouble("lat", 0.0)
      val lng = m.optDouble("lng", 0.0)
      // Stored lat/lng are used only when both are non-zero. A member at exactly 0.0 on either
      // axis, or with no lat/lng at all, falls back to the plane coordinates.
      val (la, ln) = if (lat != 0.0 && lng != 0.0) {
        lat to lng
      } else {
        val x = m.optDouble("x")
        val y = m.optDouble("y")
        // 无经纬度时由平面坐标 (x,y) 以 (63,40) 为锚点换算
        val cLat = 30.901 - (y - 40) * 0.00145
        val cLng = 121.929 + (x - 63) * 0.00185
        cLat to cLng
      }
      out.put(JSONObject()
        .put("name", m.optString("name"))
        .put("lat", la)
        .put("lng", ln)
        .put("on", m.optInt("online"))
        .put("kind", "person"))
    }
    if (showDevices) {
      // Devices have no lat/lng path and always go through the same plane conversion as members.
      snap.arr("devices").forEach { d ->
        val x = d.optDouble("x")
        val y = d.optDouble("y")
        val cLat = 30.901 - (y - 40) * 0.00145
        val cLng = 121.929 + (x - 63) * 0.00185
        val dn = d.optString("name")
        out.put(JSONObject()
          .put("name", if (dn.isNotBlank()) dn else d.optString("code"))
          .put("lat", cLat)
          .put("lng", cLng)
          .put("on", if (d.optString("status") == "online") 1 else 0)
          .put("kind", "device"))
      }
    }
    // The result is a string, so remember recomputes it only when snap or showDevices change.
    out.toString()
  }
  AndroidView(
    modifier = Modifier.fillMaxSize(),
    factory = { ctx ->
      WebView(ctx).apply {
        layoutParams = ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
        )
        // JavaScript is required because the page builds the map itself and Kotlin calls showPins
        // in it.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        // This matches the page's CSS background, so the view shows the same color before any
        // tiles draw.
        setBackgroundColor(Color.parseColor("#D6DDE3"))
        webChromeClient = WebChromeClient()
        // 页面加载完即注入 tag 上的点
        webViewClient = PinWebViewClient(this)
        // tag is the shared slot between factory, update and pushPins. The client created here
        // outlives later recompositions, so it must read the current pins from tag rather than
        // capture pins.
        tag = pins
        // The page loads Leaflet from app assets, which only a page based in the assets folder may
        // read. If L is undefined, the page shows an error text and never defines showPins, so
        // pushed pins only sit in the pending slot.
        loadDataWithBaseURL(
          "file:///android_asset/",
          mapHtml(),
          "text/html",
          "utf-8",
          null
        )
      }
    },
    update = { web ->
      // pins 变了：更新 tag 并即时注入 showPins
      web.tag = pins
      pushPins(web)
    }
  )
}

internal fun pushPins(web: WebView) {
  // Nothing is sent when tag holds no String.
  val raw = web.tag as? String ?: return
  // quote turns the JSON text into an escaped string literal, so the page receives a string that
  // showPins parses itself. If parsing fails, showPins returns and leaves the old markers in
  // place.
  val lit = JSONObject.quote(raw)
  // If showPins is not yet defined, the list goes into __pendingPins, replacing any earlier one,
  // and boot draws it after defining showPins. showPins clears and redraws every marker each time.
  // It fits the view to the pins only on its first non-empty call, so later updates keep the
  // user's pan and zoom.
  web.evaluateJavascript(
    "try{if(window.showPins){window.showPins($lit);}else{window.__pendingPins=$lit;}}catch(e){}",
    null
  )
}

// 依赖 assets 里本地的 Leaflet + 高德瓦片
private fun mapHtml() = """<!doctype html><html><head>
<meta charset="utf-8"/>
<meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no"/>
<link rel="stylesheet" href="file:///android_asset/leaflet/leaflet.css"/>
<style>
html,body,#m{height:100%;width:100%;margin:0;background:#d6dde3}
.hot{border:none;background:transparent}
.hot span{display:inline-flex;align-items:center;justify-content:center;min-width:28px;height:28px;padding:0 6px;border-radius:14px;color:#fff;font:12px/1 sans-serif;box-shadow:0 2px 8px rgba(0,0,0,.25)}
.hot .p{background:#2f6bff}.hot .p.off{background:#94a3b8}
.hot .d{background:#0f766e;border-radius:6px}.hot .d.off{background:#94a3b8}
.leaflet-container{background:#d6dde3}
</style>
</head><body><div id="m"></div>
<script src="file:///android_asset/leaflet/leaflet.js"></script>
<script>
(function(){
  function esc(s) {
    return String(s).replace(/[&<>"']/g, function(c) { return '&#' + c.charCodeAt(0) + ';'; });
  }
  function boot(){
    if (typeof L === 'undefined') {
      document.getElementById('m').innerHTML = '<div style="padding:16px;color:#334155;font:14px sans-serif">地图引擎未加载</div>';
      return;
    }
    window.map = L.map('m', {zoomControl:true, attributionControl:false}).setView([30.901,121.929], 14);
    L.tileLayer('https://webrd0{s}.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=1&style=7&x={x}&y={y}&z={z}', {
      subdomains:'1234', maxZoom:18
    }).addTo(window.map);
    window.layer = L.layerGroup().addTo(window.map);
    window.fitted = false;
    window.showPins = function(raw) {
      var list = [];
      try { list = JSON.parse(raw); } catch (e) { return; }
      window.layer.clearLayers();
      var bounds = [];
      list.forEach(function(p) {
        var kind = p.kind === 'device' ? 'd' : 'p';
        var off = p.on ? '' : ' off';
        var label = (p.name || '').slice(0, 1) || (kind === 'd' ? '设' : '人');
        var icon = L.divIcon({
          className: 'hot',
          html: '<span class="' + kind + off + '">' + esc(label) + '</span>',
          iconSize: [28, 28],
          iconAnchor: [14, 14]
        });
        var mk = L.marker([p.lat, p.lng], {icon: icon});
        mk.bindTooltip((kind === 'd' ? '设备 · ' : '人员 · ') + esc(p.name), {direction:'top', offset:[0,-10]});
        mk.addTo(window.layer);
        bounds.push([p.lat, p.lng]);
      });
      window.map.invalidateSize(true);
      if (bounds.length) {
        if (!window.fitted) {
          window.map.fitBounds(bounds, {padding:[28,28], maxZoom:15});
          window.fitted = true;
        }
      }
    };
    if (window.__pendingPins) {
      window.showPins(window.__pendingPins);
      window.__pendingPins = null;
    }
    setTimeout(function(){ window.map.invalidateSize(true); }, 100);
    setTimeout(function(){ window.map.invalidateSize(true); }, 400);
  }
  if (document.readyState === 'complete') boot();
  else window.addEventListener('load', boot);
})();
</script></body></html>"""

// ===== 待办：合并 指令 · 告警 · 工单 为二级菜单 =====
@Composable
fun WorkTab(api: Api, snap: JSONObject, me: String = "", onOpen: (Screen) -> Unit = {}, onSettings: () -> Unit = {}) {
  val ctx = LocalContext.current
  // scope is shared by the alarm rows and the dialog's submit, so their coroutines are tied to
  // this composable.
  val scope = rememberCoroutineScope()
  // 二级菜单下标：0 指令 / 1 告警 / 2 工单
  var sub by remember { mutableIntStateOf(0) }
  // 写备注的工单（null = 关闭）
  val noteForState = remember { mutableStateOf<JSONObject?>(null) }
  var noteFor by noteForState
  // The typed note lives here rather than inside the dialog, so it survives recomposition while
  // the dialog is open.
  val noteState = remember { mutableStateOf("") }
  var note by noteState
  // Only messages whose peer equals me are kept. With the default empty me, that means messages
  // whose peer is empty or absent, since optString returns an empty string for a missing key.
  val orders = snap.arr("messages").filter { it.optString("peer") == me }
  Column(Modifier.fillMaxSize().background(Paper)) {
    TopBar("待办", end = {
      Gear(onSettings, light = true)
    })
    // 系统二级菜单：指令 / 告警 / 工单
    val subTabs = listOf(
      "指令" to Icons.Filled.Send,
      "告警" to Icons.Filled.Warning,
      "工单" to Icons.Filled.Assignment
    )
    SubTabs(subTabs.map { it.first }, sub, subTabs.map { it.second }) { sub = it }
    // Any index other than 0 or 1 shows tickets.
    when (sub) {
      0 -> LazyColumn(Modifier.weight(1f)) {
        // Only this list has an empty state, so empty alarm or ticket lists render nothing.
        if (orders.isEmpty()) item { EmptyState(Icons.Outlined.Inbox, "暂无指令", "来自调度中心 / 主管的任务会出现在这里") }
        // Ids serve as LazyColumn keys, so they must be unique within each list. Items with no id
        // all get key 0.
        items(orders.size, key = { orders[it].optInt("id") }) { i ->
          OrderRow(orders[i], onOpen)
        }
      }
      1 -> LazyColumn(Modifier.weight(1f)) {
        // arr is called again for the size, for each key and for each row.
        items(snap.arr("alarms").size, key = { snap.arr("alarms")[it].optInt("id") }) { i ->
          AlarmRow(snap.arr("alarms")[i], scope, api, ctx)
        }
      }
      else -> LazyColumn(Modifier.weight(1f)) {
        items(snap.arr("tickets").size, key = { snap.arr("tickets")[it].optInt("id") }) { i ->
          TicketRow(snap.arr("tickets")[i], noteForState, noteState)
        }
      }
    }
  }
  // 工单备注弹窗（noteFor 非空时显示），提交时备注为空则用默认文字
  noteFor?.let { n ->
    AlertDialog(
      onDismissRequest = { noteFor = null },
      confirmButton = { TextButton(onClick = {
        val tid = n.optInt("id"); val msg = note.trim().ifBlank { "现场已查看" }
        scope.launch { submitTicket(ctx, api, tid, msg, noteForState) }
      }) { ConfirmLabel() } },
      dismissButton = { TextButton(onClick = { noteFor = null }) { CancelLabel() } },
      title = { NoteTitle() },
      text = { AppField(note, { note = it }, "现场情况") }
    )
  }
}

// 二级菜单：图标 + 文字，选中项用强调色
@Composable
fun SubTabs(labels: List<String>, selected: Int, icons: List<ImageVector>, onSelect: (Int) -> Unit) {
  Row(Modifier.fillMaxWidth().background(Card)) {
    labels.forEachIndexed { i, label ->
      val tint = if (i == selected) Signal else Muted
      Column(Modifier.weight(1f).clickable { onSelect(i) }.padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icons[i], null, modifier = Modifier.size(20.dp), tint = tint)
        Text(label, color = tint, fontSize = 13.sp)
      }
    }
  }
}

@Composable
fun EmptyState(icon: ImageVector, title: String, hint: String) {
  Column(Modifier.fillMaxWidth().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    Icon(icon, null, modifier = Modifier.size(48.dp), tint = Muted)
    Text(title, color = Ink, fontSize = 15.sp, modifier = Modifier.padding(top = 12.dp))
    Text(hint, color = Muted, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp))
  }
}

@Composable
private fun WorkRow(icon: ImageVector, tint: androidx.compose.ui.graphics.Color, title: String, sub: String, onClick: (() -> Unit)? = null, end: @Composable () -> Unit = {}) {
  Row(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(horizontal = 16.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically) {
    Mark(icon, tint)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
      Text(title, color = Ink, fontSize = 15.sp)
      Text(sub, color = Muted, fontSize = 12.sp, maxLines = 2)
    }
    end()
  }
}

// 指令：点开进入指令消息
@Composable
fun OrderRow(o: JSONObject, onOpen: (Screen) -> Unit) =
  WorkRow(Icons.Filled.Send, Signal, o.optString("title").ifBlank { "调度台" }, o.optString("body"), OpenInboxAction(onOpen))

// 告警：确认 / 误报
@Composable
fun AlarmRow(a: JSONObject, scope: CoroutineScope, api: Api, ctx: Context) =
  WorkRow(Icons.Filled.Warning, Danger, a.optString("title"), "${a.optString("device_code")} ${a.optString("created_at")}") {
    TextButton(onClick = ConfirmAlarmClick(scope, api, a, ctx)) { Text("确认") }
    TextButton(onClick = MarkAlarmFalseClick(scope, api, a, ctx)) { Text("误报", color = Danger) }
  }

// 工单：点“反馈”打开备注弹窗
@Composable
fun TicketRow(q: JSONObject, noteFor: MutableState<JSONObject?>, note: MutableState<String>) =
  WorkRow(Icons.Filled.Assignment, Online, q.optString("title"), q.optString("note").ifBlank { q.optString("body") }) {
    TextButton(onClick = NoteResetAction(q, noteFor, note)) { Text("反馈") }
  }

suspend fun submitTicket(ctx: Context, api: Api, id: Int, note: String, noteFor: MutableState<JSONObject?>) =
  coroutineScope { FeedbackTask(ctx, api, id, note, noteFor)(this) }

@Composable
fun ConfirmLabel() = Text("提交")

@Composable
fun CancelLabel() = Text("取消")

@Composable
fun NoteTitle() = Text("工单反馈")
