/*
 * Grants every permission a page in the WebView requests, posting the grant to the main handler.
 */
package com.ixrivan.dispatch

import android.os.Handler
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

internal class RtcChromeClient(private val mainHandler: Handler) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        mainHandler.post { request.grant(request.resources) }
    }
}
