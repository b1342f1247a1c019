/*
 * Suspends on Api.me and returns the JSON object it produces.
 */
package com.ixrivan.dispatch

import org.json.JSONObject

suspend fun fetchMe(api: Api): JSONObject = api.me()
