package com.ixrivan.dispatch

import org.json.JSONObject

/**
 * Same call as reloadCallSnapshot; errors from the API reach the caller.
 */
suspend fun fetchCallSnapshot(api: Api): JSONObject = api.snapshot()
