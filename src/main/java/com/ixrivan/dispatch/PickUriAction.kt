/*
 * Binds one Uri to a callback, so invoking it calls onPick(uri).
 */
package com.ixrivan.dispatch

import android.net.Uri

class PickUriAction(
    private val onPick: (Uri) -> Unit,
    private val uri: Uri
) : () -> Unit
{
    override fun invoke() = onPick(uri)
}
