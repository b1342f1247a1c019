/*
 * Handles a tap on a chat message given as JSON. Voice-call and video-call messages start a call
 * of that type through onCall. A message with a positive file_id has its bytes fetched on the IO
 * dispatcher, then played as a voice clip or opened as a file with a MIME type picked from kind. A
 * failed fetch or open shows the exception message in a toast. Any other message does nothing.
 */
package com.ixrivan.dispatch

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ChatClickHandler(
    private val msg: JSONObject,
    private val onCall: (String) -> Unit,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val api: Api,
) : () -> Unit {
    override fun invoke() {
        when (msg.optString("kind")) {
            "voice-call" -> onCall("voice")
            "video-call" -> onCall("video")
            else -> {
                // optInt gives 0 when file_id is missing or not a number, so such a tap does
                // nothing.
                if (msg.optInt("file_id") > 0) {
                    scope.launch {
                        try {
                            val data = withContext(Dispatchers.IO) { api.media(msg.optInt("file_id")) }
                            when (msg.optString("kind")) {
                                "voice" -> playBytes(ctx, data, "voice.m4a")
                                else -> {
                                    val name = msg.optString("body").ifBlank { "file.bin" }
                                    // "image" maps to image/jpeg and "video" to video/mp4; any
                                    // other kind, such as "doc", maps to application/octet-stream.
                                    openBytes(
                                        ctx,
                                        data,
                                        name,
                                        when (msg.optString("kind")) {
                                            "image" -> "image/jpeg"
                                            "video" -> "video/mp4"
                                            else -> "application/octet-stream"
                                        },
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            Toast.makeText(ctx, e.message, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }
}
