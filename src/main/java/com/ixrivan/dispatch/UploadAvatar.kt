/*
 * Hands the file and its MIME type to Api.upload and returns its JSON.
 */
package com.ixrivan.dispatch

import java.io.File
import org.json.JSONObject

suspend fun uploadAvatar(api: Api, file: File, mime: String): JSONObject =
    api.upload(file, mime)
