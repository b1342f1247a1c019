/*
 * Builds the app's two entry screens in Compose: sign-in and account creation. The sign-in screen
 * keeps the server address in step with the stored prefs and the Api base. It reruns a health
 * check whenever that address changes, and the result drives the status dot. Pressing sign-in
 * normalizes the address and hands the user, password and busy state holders to loginAction; its
 * success callback runs push registration on the IO dispatcher before calling onIn with the login
 * reply. The register screen checks that both passwords match before passing its state holders and
 * onBack to registerAction.
 */
package com.ixrivan.dispatch

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun LoginScreen(api: Api, prefs: Prefs, onIn: (JSONObject) -> Unit, onRegister: () -> Unit) {
    val ctx = LocalContext.current
    val ui = rememberCoroutineScope()
    // The holder itself is kept, not just the delegated `user` value, because loginAction receives
    // the MutableState objects and so reads and writes the same values the fields show.
    val userState = remember { mutableStateOf("") }
    var user by userState
    val passState = remember { mutableStateOf("") }
    var pass by passState
    // This starts from prefs.base as it is at first composition, before the one-time effect below
    // normalizes it.
    var server by remember { mutableStateOf(prefs.base) }
    var connected by remember { mutableStateOf(false) }
    var forgot by remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Normalize the stored base once and persist it if it changed.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once each time the screen enters composition. Setting server
        // here also restarts the server-keyed effect, so a health check runs against the
        // normalized base.
        val fixed = normalizeApiBase(prefs.base)
        if (fixed != prefs.base) prefs.base = fixed
        server = fixed
        api.base = fixed
    }
    // The API base and the connectivity state follow the server field (normalized).
    LaunchedEffect(server) {
        // Each keystroke in the server field changes server, which cancels the running check and
        // starts a new one. Only the latest address can set connected, and connected keeps its old
        // value until that check returns. The edited base reaches api.base at once, but prefs only
        // at login.
        api.base = normalizeApiBase(server)
        connected = withContext(Dispatchers.IO) { healthCheck(api) }
    }
    // Both a lookup failure and a null versionName fall back to "", so the label then reads just
    // "App ".
    val ver = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: ""
    Box(Modifier.fillMaxSize().background(Night)) {
        NightRings(Modifier.fillMaxSize())
        Column(Modifier.fillMaxSize()) {
            Column(Modifier.padding(horizontal = 28.dp, vertical = 36.dp)) {
                Text("IXRIVAN", color = Signal, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 3.sp)
                Spacer(Modifier.height(10.dp))
                Text("录客视频调度", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text("现场指挥 · 语音视频调度", color = Color(0xFF8AA0B5), fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
            }
            Column(
                Modifier.weight(1f).fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                    .background(Paper).verticalScroll(rememberScrollState()).padding(22.dp, 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("登录岗位账号", modifier = Modifier.fillMaxWidth(), color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(18.dp))
                AppField(user, { user = it }, "账号")
                Spacer(Modifier.height(12.dp))
                AppField(pass, { pass = it }, "密码", password = true)
                Text("忘记密码？", modifier = Modifier.fillMaxWidth().padding(top = 10.dp).clickable { forgot = true }, color = Signal, fontSize = 13.sp, textAlign = TextAlign.End)
                Spacer(Modifier.height(22.dp))
                ActionBtn(if (busy) "登录中…" else "登录", Icons.Filled.Login, {
                    // While busy is true, repeated taps do nothing, so one login runs at a time.
                    // busy is cleared by loginAction through busyState, not here.
                    if (!busy) {
                        busy = true
                        // Login writes the typed URL into the API base first, so the request
                        // never goes to a stale in-memory base.
                        val fixed = normalizeApiBase(server); server = fixed; prefs.base = fixed; api.base = fixed
                        // The coroutine belongs to the composition scope, so it is cancelled if
                        // LoginScreen leaves composition.
                        ui.launch {
                            // loginAction saves token and user in prefs and clears busy once the
                            // login reply arrives, before push registration runs; a failed login
                            // shows the server's error.
                            loginAction(prefs, api, { res ->
                                ui.launch {
                                    // Register the push token as part of login.
                                    val err = withContext(Dispatchers.IO) { ensurePushRegistered(ctx, api, prefs) }
                                    // onIn runs only when ensurePushRegistered returns null. Any
                                    // non-null error keeps the user on this screen with a toast,
                                    // even though the login reply itself was successful.
                                    if (err != null) toast(ctx, "推送注册失败：$err") else onIn(res)
                                }
                            }, ctx, userState, passState, busyState)
                        }
                    }
                }, Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                ActionBtn("快速注册", Icons.Filled.PersonAdd, onRegister, Modifier.fillMaxWidth())
                Spacer(Modifier.height(28.dp))
                // The same field feeds both the live health check and the login request, so what
                // it shows is the base that login will use.
                AppField(server, { server = it }, "服务器")
                Spacer(Modifier.height(10.dp))
                RowDot(connected, if (connected) "已连接到调度服务器" else "未连接到服务器")
                Text("App $ver", modifier = Modifier.padding(top = 8.dp), color = Muted, fontSize = 12.sp)
                Spacer(Modifier.height(16.dp))
            }
        }
    }
    // The dialog is declared after the Box, so it is drawn over the whole screen. Dismissing it or
    // pressing its button both just reset forgot.
    if (forgot) AlertDialog(onDismissRequest = { forgot = false },
        confirmButton = { TextButton(onClick = { forgot = false }) { Text("知道了") } },
        title = { Text("忘记密码") },
        text = { Text("请联系管理员重置你的账号密码，或在“设置 → 修改登录密码”里登录后自行修改。") })
}

@Composable
private fun RowDot(on: Boolean, text: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // This is an 8 dp circle coloured Online when connected is true and Muted otherwise. The
        // text beside it is always Muted.
        Box(Modifier.width(8.dp).height(8.dp).clip(CircleShape).background(if (on) Online else Muted))
        Spacer(Modifier.width(8.dp))
        Text(text, color = Muted, fontSize = 12.sp)
    }
}

@Composable
fun RegisterScreen(api: Api, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val ui = rememberCoroutineScope()
    val userState = remember { mutableStateOf("") }
    var user by userState
    val passState = remember { mutableStateOf("") }
    var pass by passState
    var again by remember { mutableStateOf("") }
    var agree by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Paper)) {
        TopBar("注册", onBack = onBack)
        Column(Modifier.padding(22.dp)) {
            AppField(user, { user = it }, "账号")
            Spacer(Modifier.height(12.dp))
            AppField(pass, { pass = it }, "密码（6-16 位）", password = true)
            Spacer(Modifier.height(12.dp))
            AppField(again, { again = it }, "再次输入密码", password = true)
            Spacer(Modifier.height(28.dp))
            ActionBtn("注册", Icons.Filled.PersonAdd, {
                // Only equality of the two entries is checked locally; two empty fields count as
                // matching and go on to registerAction.
                if (pass != again) Toast.makeText(ctx, "两次密码不一致", Toast.LENGTH_SHORT).show()
                // On failure the server's error is shown. The screen closes only on success, so the
                // typed fields stay for another try.
                else ui.launch { registerAction(ctx, onBack, api, userState, passState) }
            }, Modifier.fillMaxWidth())
        }
        // The weight takes all space left in the column, pushing the agreement line to the bottom
        // of the screen.
        Spacer(Modifier.weight(1f))
        // Tapping only opens the agreement dialog; agree gates nothing else, and the register
        // button works whether or not it was opened.
        Text("注册表示您确认并同意《用户协议》", modifier = Modifier.fillMaxWidth().padding(16.dp).clickable { agree = true },
            color = Muted, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
    // The dialog is shown while agree is true, and both dismissal paths set it back to false.
    if (agree) AlertDialog(onDismissRequest = { agree = false },
        confirmButton = { TextButton(onClick = { agree = false }) { Text("知道了") } },
        title = { Text("用户协议") },
        text = { Text("录客调度系统仅供授权人员在合法的执勤、采访、巡查场景中使用。禁止利用定位、录音及视频功能进行跟踪、偷录或其他侵犯他人权益的行为。注册即表示您遵守运营方发布的相关规则。") })
}
