package com.ixrivan.dispatch

internal suspend fun sendLocation(api: Api, room: String) {
    // The payload is a fixed literal, so every call sends the same location.
    api.send(room, "location", "临港东门|42,36")
}
