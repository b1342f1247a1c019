/*
 * Suspends on loadAlbumUris and returns the URI list it yields for ctx.
 */
package com.ixrivan.dispatch

import android.content.Context
import android.net.Uri

suspend fun loadAlbum(ctx: Context): List<Uri> = loadAlbumUris(ctx)
