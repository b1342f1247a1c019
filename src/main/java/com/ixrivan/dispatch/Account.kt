package com.ixrivan.dispatch

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.Composable
import org.json.JSONObject

// PLACEHOLDER (being written)
@Composable
fun AccountScreen(api: Api, prefs: Prefs, user: JSONObject, onSaved: (JSONObject) -> Unit, onBack: () -> Unit) { TopBar("账号", onBack = onBack) }
@Composable
fun PasswordScreen(api: Api, onBack: () -> Unit) { TopBar("密码", onBack = onBack) }
@Composable
fun MonitorScreen(api: Api, name: String, code: String, online: Boolean, onBack: () -> Unit) { TopBar(name, onBack = onBack) }
fun loadPhoto(api: Api, id: Int): Bitmap? = null
fun loadAlbumUris(ctx: Context): List<Uri> = emptyList()
