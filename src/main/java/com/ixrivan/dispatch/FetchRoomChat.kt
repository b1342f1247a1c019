package com.ixrivan.dispatch

import org.json.JSONObject

suspend fun fetchRoomChat(api: Api, room: String): List<JSONObject> =
    api.chat(room)
