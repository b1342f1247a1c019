/*
 * Checks a release endpoint for a newer app version, shows an upgrade dialog over the wrapped
 * content, and can download the package and pass it to the system installer. UpgradeLayer runs its
 * check once on first composition, when tick is 0 and the check stays silent. It checks again
 * whenever UpgradeSignals.tick changes, and then it reports every outcome with a toast.
 * versionOlder decides whether the remote version or the minimum version is ahead of the installed
 * one. The offer state drives the dialog, while a non-empty busy text marks a running download and
 * disables both buttons.
 */
package com.ixrivan.dispatch

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 拆出版本号各段数字（"1.2.1"/"1.2.1-dev" 两形式皆支持），非数字段记为 0。 */
private fun versionParts(raw: String): List<Int> =
    raw.trim()
        .removePrefix("v")
        .removePrefix("V")
        .split('.', '-', '_')
        .map { part -> part.filter(Char::isDigit).toIntOrNull() ?: 0 }

/** 比较版本号：remote 较新则返回 true。 */
fun versionOlder(local: String, remote: String): Boolean {
    val a = versionParts(local)
    val b = versionParts(remote)
    // Segments are compared left to right, and the shorter list is padded with 0. For example,
    // "1.2" against "1.2.1" gives [1,2] against [1,2,1], so 0 < 1 returns true. "1.2.1-dev"
    // becomes [1,2,1,0] and so counts as equal to "1.2.1".
    for (i in 0 until maxOf(a.size, b.size)) {
        val x = a.getOrElse(i) { 0 }
        val y = b.getOrElse(i) { 0 }
        if (x != y) return x < y
    }
    // Versions that are equal in every segment return false, so the same version is never offered.
    return false
}

/** 设置里的"检查更新"把 tick 加一，UpgradeLayer 随之重新检查。 */
object UpgradeSignals {
    /**
     * A single process-wide counter. Any write to it restarts the LaunchedEffect in every
     * UpgradeLayer that is composed.
     */
    val tick = mutableIntStateOf(0)
}

/** tick 变化时拉取 appRelease()，按策略弹出升级对话框。 */
@Composable
fun UpgradeLayer(api: Api, content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var offer by remember { mutableStateOf<Offer?>(null) }
    // This is held only in remembered state, so it resets when UpgradeLayer leaves the
    // composition.
    var dismissedThisSession by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf("") }
    val tick by UpgradeSignals.tick

    // A new tick value cancels a check that is still running and starts a fresh one.
    LaunchedEffect(tick) {
        // A missing or blank versionName becomes "0", so any remote version with a nonzero segment
        // counts as newer.
        val cur = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull().orEmpty().ifBlank { "0" }
        // Any exception from appRelease becomes null and is treated as the server being
        // unreachable.
        val info = withContext(Dispatchers.IO) { runCatching { api.appRelease() }.getOrNull() }
        if (info == null) {
            // tick>0 时提示连不上；tick=0 时静默。
            if (tick > 0) Toast.makeText(ctx, "暂时连不上服务器", Toast.LENGTH_SHORT).show()
            return@LaunchedEffect
        }
        val latest = info.optJSONObject("latest") ?: run {
            if (tick > 0) Toast.makeText(ctx, "还没有可安装的新版本", Toast.LENGTH_SHORT).show()
            return@LaunchedEffect
        }
        val remote = latest.optString("version")
        val policy = info.optJSONObject("policy") ?: JSONObject()
        // A missing policy or missing keys default to prompting on and forcing off.
        val prompt = policy.optInt("prompt", 1) == 1
        val forced = policy.optInt("force", 0) == 1
        val minVer = policy.optString("min_version")
        val newer = versionOlder(cur, remote)
        val belowMin = minVer.isNotBlank() && versionOlder(cur, minVer)
        // Being below min_version makes the offer mandatory even without force. A force flag only
        // counts when the remote version is actually newer. For example, cur "1.0" with min "1.2"
        // is mandatory.
        val mandatory = (forced && newer) || belowMin
        // 无新版：tick>0 时提示已是最新，并收起弹窗。
        if (!newer && !belowMin) {
            if (tick > 0) Toast.makeText(ctx, "已是最新版本 $cur", Toast.LENGTH_SHORT).show()
            offer = null
            return@LaunchedEffect
        }
        // tick=0 且非强制时：prompt=0 或本次会话已关闭过 → 不弹。
        if (!mandatory && tick == 0 && (!prompt || dismissedThisSession)) return@LaunchedEffect
        val note = latest.optString("note").ifBlank { "建议升级以获得更好通话体验" }
        offer = Offer(remote, note, mandatory)
    }

    Box(Modifier.fillMaxSize()) {
        content()
        offer?.let { o ->
            AlertDialog(
                onDismissRequest = {
                    if (!o.force && busy.isEmpty()) {
                        dismissedThisSession = true
                        offer = null
                    }
                },
                title = { Text(if (o.force) "需要升级后才能继续" else "发现新版本，是否升级？") },
                text = {
                    Text(
                        buildString {
                            append("当前有新版本 ${o.version} 可用。")
                            if (o.note.isNotBlank()) append("\n${o.note}")
                            if (!o.force) append("\n\n可选择立即升级，或继续使用当前版本。")
                            if (busy.isNotBlank()) append("\n$busy")
                        }
                    )
                },
                confirmButton = {
                    TextButton(
                        enabled = busy.isEmpty(),
                        onClick = {
                            if (!ctx.packageManager.canRequestPackageInstalls()) {
                                Toast.makeText(ctx, "请先允许安装应用，然后再点立即升级", Toast.LENGTH_LONG).show()
                                ctx.startActivity(
                                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                                return@TextButton
                            }
                            val file = File(ctx.cacheDir, "update.apk")
                            scope.launch {
                                busy = "正在下载"
                                val okDown = withContext(Dispatchers.IO) {
                                    // Progress arrives on the IO thread, so it launches a
                                    // coroutine on scope to update busy instead of writing it
                                    // there.
                                    runCatching { api.downloadApk(file) { pct -> scope.launch { busy = "正在下载 $pct%" } } }.isSuccess
                                }
                                // A file under 1000 bytes is treated as a failed download even
                                // when downloadApk returned normally.
                                if (okDown && file.exists() && file.length() >= 1_000L) {
                                    busy = ""
                                    // The authority must match a FileProvider that is declared
                                    // with this exact name. The read-grant flag lets the installer
                                    // open the cached file.
                                    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
                                    val i = Intent(Intent.ACTION_VIEW).apply {
                                        setDataAndType(uri, "application/vnd.android.package-archive")
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    }
                                    // The offer is left set, so the dialog is still shown if the
                                    // user returns from the installer.
                                    runCatching { ctx.startActivity(i) }.onFailure { Toast.makeText(ctx, "无法打开安装", Toast.LENGTH_SHORT).show() }
                                } else {
                                    busy = ""
                                    Toast.makeText(ctx, "安装包下载失败", Toast.LENGTH_SHORT).show()
                                }
                            }
                        },
                    ) { Text("立即升级") }
                },
                dismissButton = if (o.force) null else ({
                    TextButton(
                        enabled = busy.isEmpty(),
                        onClick = {
                            dismissedThisSession = true
                            offer = null
                            Toast.makeText(ctx, "已继续使用当前版本", Toast.LENGTH_SHORT).show()
                        },
                    ) { Text("以后再说") }
                }),
            )
        }
    }
}
