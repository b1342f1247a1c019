package com.ixrivan.dispatch

import androidx.compose.runtime.Composable
import org.json.JSONObject

// PLACEHOLDER (being written)
@Composable
fun MainShell(api: Api, snap: JSONObject, me: String, username: String, role: String, onOpen: (Screen) -> Unit, onSnap: (JSONObject) -> Unit, onLogout: () -> Unit) { TopBar(AppTitle) }
@Composable
fun SimpleListScreen(title: String, rows: List<Pair<String, String>>, onBack: () -> Unit) { TopBar(title, onBack = onBack) }
@Composable
fun EmergencyScreen(onBack: () -> Unit, onCall: () -> Unit) { TopBar("紧急", onBack = onBack) }
