/*
 * Screens for watching a remote device, editing the signed-in user's profile and changing the
 * password. MonitorScreen polls api.liveOf every 2 seconds for online state, pan/tilt/zoom and the
 * shared picture's file id, and fetches the bitmap with loadPhoto only when that id changes. PTZ
 * buttons and LiveShare increment the counter n, which is a key of the polling effect, so a fresh
 * read starts at once. LiveShare binds the back camera through CameraX, saves a JPEG to the cache
 * every 3 seconds, uploads it and hands the upload id to api.live for the peer. AccountScreen
 * keeps each field in its own MutableState, swaps in AlbumPicker while an avatar is being chosen
 * and passes the states to saveAndNotify.
 */
package com.ixrivan.dispatch

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ControlCamera
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The online flag passed in is shown only until a poll result carries an "online" key; name keys
 * the polling effect and is the peer that LiveShare sends pictures to.
 */
@Composable
fun MonitorScreen(api: Api, name: String, code: String, online: Boolean, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the last liveOf response; it starts empty, so the first comparison of file ids is
    // against null and a nonzero id always loads.
    var live by remember { mutableStateOf(JSONObject()) }
    var pic by remember { mutableStateOf<Bitmap?>(null) }
    // Bumped after a PTZ move or a share, so the loop below restarts and reads at once.
    var n by remember { mutableIntStateOf(0) }
    var sharing by remember { mutableStateOf(false) }
    // 每 2 秒刷新一次设备状态、云台和回传画面
    LaunchedEffect(name, n) {
        while (isActive) {
            // A thrown call or a null result leaves live and pic unchanged, and the loop simply
            // waits for the next tick.
            withContext(Dispatchers.IO) { runCatching { api.liveOf(name) }.getOrNull() }?.let { j ->
                val id = j.optJSONObject("live")?.optInt("file_id") ?: 0
                // The picture is fetched again only when the shared file changes.
                if (id != live.optJSONObject("live")?.optInt("file_id")) pic = if (id > 0) withContext(Dispatchers.IO) { loadPhoto(api, id) } else null
                live = j
            }
            delay(2000)
        }
    }
    // The request runs on the screen's scope, and a failure only shows a toast; n is incremented
    // either way, so the pan/tilt/zoom readout refreshes after every tap.
    fun move(dir: String) = scope.launch {
        runCatching { withContext(Dispatchers.IO) { moveCamera(api, name, dir) } }.onFailure { toast(ctx, it.message ?: "操作失败") }
        n++
    }
    // The polled "online" value (1 means online) overrides the flag from the device list as soon
    // as it is present.
    val on = if (live.has("online")) live.optInt("online") == 1 else online
    // A missing ptz object becomes an empty one, so the readout shows pan 0, tilt 0 and the zoom
    // default of 1x.
    val ptz = live.optJSONObject("ptz") ?: JSONObject()
    val share = live.optJSONObject("live")
    Column(Modifier.fillMaxSize().background(Paper)) {
        TopBar(name, onBack = onBack)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(Corner).background(Night), contentAlignment = Alignment.Center) {
                val p = pic
                if (p != null) Image(p.asImageBitmap(), "实时画面", Modifier.fillMaxSize())
                else Text(if (on) "暂无回传画面" else "设备离线", color = Muted)
            }
            Text("$code · ${if (on) "在线" else "离线"}", color = if (on) Online else Muted, fontSize = 14.sp)
            Text("云台 水平 ${ptz.optInt("pan")} · 俯仰 ${ptz.optInt("tilt")} · 变焦 ${ptz.optInt("zoom", 1)}x", color = Ink, fontSize = 14.sp)
            if (share != null) Text("${share.optString("from")} 回传 · ${share.optString("at")}", color = Muted, fontSize = 12.sp)
            // Six label/direction pairs chunked by 3 give two rows of three equal-width buttons:
            // up, down, zoom-in, then left, right, zoom-out.
            listOf("上" to "up", "下" to "down", "放大" to "zoom-in", "左" to "left", "右" to "right", "缩小" to "zoom-out").chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { (label, dir) -> ActionBtn(label, Icons.Filled.ControlCamera, { move(dir) }, Modifier.weight(1f), filled = false) }
                }
            }
            // Toggling sharing adds or removes LiveShare below; removing it disposes the camera
            // effect and cancels the capture loop.
            ActionBtn(if (sharing) "停止回传" else "实时回传", Icons.Filled.Videocam, { sharing = !sharing }, Modifier.fillMaxWidth(), danger = sharing)
        }
    }
    // onSent increments n, so the monitor reloads right after each upload and shows the picture
    // just sent without waiting for the 2-second tick.
    if (sharing) LiveShare(api, name) { n++ }
}

// 实时回传：本机相机每 3 秒拍一张，上传后作为 peer 的回传画面（api.live）
@Composable
private fun LiveShare(api: Api, peer: String, onSent: () -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // getInstance throws when the build has no CameraX implementation; shot then stays unbound and its captures fail.
    val future = remember { runCatching { ProcessCameraProvider.getInstance(ctx) }.getOrNull() }
    // One ImageCapture use case kept for the life of this composable; the bind effect and the
    // capture loop both use it.
    val shot = remember { ImageCapture.Builder().build() }
    DisposableEffect(Unit) {
        // Without a provider, the effect returns NoopDisposable and binds nothing, but the capture
        // loop below still runs.
        if (future == null) return@DisposableEffect NoopDisposable()
        // Binding waits for the provider future and runs on the main executor; runCatching
        // swallows bind failures, for example a device with no back camera, leaving shot unbound.
        future.addListener({ runCatching { future.get().bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, shot) } }, ContextCompat.getMainExecutor(ctx))
        UnbindCameraDisposable(this, future)
    }
    LaunchedEffect(Unit) {
        // Every capture overwrites the same cache file, so only the newest picture is kept on
        // disk.
        val file = File(ctx.cacheDir, "live.jpg")
        while (isActive) {
            // Both callbacks resume with Unit, so the loop goes on whether the capture succeeded
            // or failed.
            suspendCancellableCoroutine { c ->
                shot.takePicture(ImageCapture.OutputFileOptions.Builder(file).build(), ContextCompat.getMainExecutor(ctx), object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(r: ImageCapture.OutputFileResults) = c.resume(Unit)
                    override fun onError(e: ImageCaptureException) = c.resume(Unit)
                })
            }
            // A failed capture sends the last captured picture again, if there is one.
            if (file.exists()) runCatching {
                // The upload response's "id" is passed to api.live with the peer and "photo"; a
                // response without "id" makes getInt throw, and that error is caught and shown as
                // a toast.
                withContext(Dispatchers.IO) { api.live(peer, "photo", api.upload(file, "image/jpeg").getInt("id")) }
                onSent()
            }.onFailure { toast(ctx, it.message ?: "回传失败") }
            // The wait starts only after capture and upload finish, so pictures go out less often
            // than every 3 seconds; for example, a 1-second upload makes each round take about 4
            // seconds.
            delay(3000)
        }
    }
}

/**
 * The fields are seeded from user once (remember has no key), so a new user object does not reset
 * edits; a missing key becomes an empty string through optString.
 */
@Composable
fun AccountScreen(api: Api, prefs: Prefs, user: JSONObject, onSaved: (JSONObject) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(user.optString("display_name")) }
    val gender = remember { mutableStateOf(user.optString("gender")) }
    val org = remember { mutableStateOf(user.optString("org_name")) }
    val post = remember { mutableStateOf(user.optString("post")) }
    val phone = remember { mutableStateOf(user.optString("phone")) }
    val avatar = remember { mutableStateOf(user.optString("avatar")) }
    val saving = remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    // While picking, the picker replaces the whole screen and the return below skips the form; the
    // remembered field states survive, so edits are kept when the form returns.
    if (picking) {
        // 选中的图片复制到缓存、上传，上传的 id 即头像
        AlbumPicker({ picking = false }) { uri ->
            picking = false
            scope.launch {
                try {
                    // The picked image is copied under a timestamped name, so each pick gets its
                    // own cache file before it is uploaded.
                    val file = withContext(Dispatchers.IO) { copyUri(ctx, uri, "avatar-${System.currentTimeMillis()}") }
                    // The MIME type comes from the content resolver, defaulting to image/jpeg; a
                    // response without "id" stores "0", because optInt defaults to 0.
                    avatar.value = withContext(Dispatchers.IO) { uploadAvatar(api, file, ctx.contentResolver.getType(uri) ?: "image/jpeg") }.optInt("id").toString()
                } catch (e: Exception) {
                    toast(ctx, e.message ?: "头像上传失败")
                }
            }
        }
        return
    }
    Column(Modifier.fillMaxSize().background(Paper)) {
        TopBar("个人资料", onBack = onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                FacePhoto(api, avatar.value, name.value, 64.dp)
                ActionBtn("更换头像", Icons.Filled.Photo, { picking = true }, filled = false)
            }
            // Each state/label pair drives one AppField, and edits write straight into the states
            // that saveAndNotify later reads.
            listOf(name to "姓名", gender to "性别", org to "单位", post to "岗位", phone to "电话").forEach { (f, label) -> AppField(f.value, { f.value = it }, label) }
            ActionBtn(if (saving.value) "保存中…" else "保存", Icons.Filled.Check, {
                // saveAndNotify clears saving when the request ends, so one tap sends one request.
                if (!saving.value) {
                    saving.value = true
                    scope.launch { saveAndNotify(prefs, ctx, onSaved, api, name, gender, org, post, phone, avatar, saving) }
                }
            }, Modifier.fillMaxWidth())
        }
    }
}

// 相册网格：loadAlbum 的图片，点一张即选中
@Composable
private fun AlbumPicker(onBack: () -> Unit, onPick: (Uri) -> Unit) {
    val ctx = LocalContext.current
    // 读相册需要图片权限：授权后重新读取
    var granted by remember { mutableIntStateOf(0) }
    // Every permission result, granted or denied, increments granted, which is a key of
    // produceState below and reloads the album.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted++ }
    // Android 13 (API 33) and later need READ_MEDIA_IMAGES; older versions use
    // READ_EXTERNAL_STORAGE. The request runs once each time the picker opens.
    LaunchedEffect(Unit) { ask.launch(if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE) }
    // Null means the load has not finished, so the "no images" text appears only after a completed
    // load returns an empty list.
    val uris by produceState<List<Uri>?>(null, granted) { value = withContext(Dispatchers.IO) { loadAlbum(ctx) } }
    Column(Modifier.fillMaxSize().background(Paper)) {
        TopBar("选择头像", onBack = onBack)
        val list = uris
        if (list != null && list.isEmpty()) Text("相册里没有图片", Modifier.padding(22.dp), color = Muted)
        LazyVerticalGrid(GridCells.Fixed(3), contentPadding = PaddingValues(4.dp)) {
            items(list.orEmpty()) { uri ->
                val bmp by produceState<Bitmap?>(null, uri) {
                    value = withContext(Dispatchers.IO) {
                        // An inSampleSize of 4 decodes at a quarter of the width and height, for
                        // example 4000×3000 becomes 1000×750; an unreadable uri gives null and the
                        // tile stays an empty background.
                        runCatching { ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 4 }) } }.getOrNull()
                    }
                }
                Box(Modifier.padding(4.dp).aspectRatio(1f).clip(Corner).background(Line).clickable(onClick = PickUriAction(onPick, uri))) {
                    bmp?.let { Image(it.asImageBitmap(), "相册图片", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                }
            }
        }
    }
}

@Composable
fun PasswordScreen(api: Api, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var old by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().background(Paper)) {
        TopBar("修改登录密码", onBack = onBack)
        Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppField(old, { old = it }, "原密码", password = true)
            AppField(new, { new = it }, "新密码", password = true)
            AppField(again, { again = it }, "再次输入新密码", password = true)
            ActionBtn("确认修改", Icons.Filled.Lock, {
                // Matching is the only local check, so two empty new-password entries pass and the
                // request is still sent.
                if (new != again) toast(ctx, "两次密码不一致")
                else scope.launch {
                    try {
                        withContext(Dispatchers.IO) { api.password(old, new) }
                        toast(ctx, "密码已修改")
                        // The screen closes only after success; on failure the user stays with the
                        // entered values intact.
                        onBack()
                    } catch (e: Exception) {
                        toast(ctx, e.message ?: "修改失败")
                    }
                }
            }, Modifier.fillMaxWidth())
        }
    }
}

/** An upload (avatar or shared picture) as a bitmap; null when it can't be fetched or decoded. */
fun loadPhoto(api: Api, id: Int): Bitmap? =
    runCatching { api.media(id).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()

/** The device's images, newest first, as content uris. */
fun loadAlbumUris(ctx: Context): List<Uri> {
    val base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    // Only _ID is queried, newest DATE_ADDED first, and each id is appended to the images uri; a
    // null cursor gives an empty list, and use closes the cursor.
    return ctx.contentResolver.query(base, arrayOf(MediaStore.Images.Media._ID), null, null, "${MediaStore.Images.Media.DATE_ADDED} DESC")
        ?.use { c -> List(c.count) { c.moveToPosition(it); ContentUris.withAppendedId(base, c.getLong(0)) } }.orEmpty()
}
