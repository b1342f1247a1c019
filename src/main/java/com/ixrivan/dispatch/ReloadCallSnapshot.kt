package com.ixrivan.dispatch

import org.json.JSONObject

suspend fun reloadCallSnapshot(api: Api): JSONObject = api.snapshot()
