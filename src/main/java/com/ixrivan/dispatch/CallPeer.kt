package com.ixrivan.dispatch

import org.json.JSONObject

suspend fun callPeer(api: Api, peer: String, kind: String, room: String): JSONObject =
    api.call(peer, kind, room)
