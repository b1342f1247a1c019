/*
 * When invoked, opens the profile screen keyed by the captured entry's name field.
 */
package com.ixrivan.dispatch

import org.json.JSONObject

internal class ProfileOpenAction(
    private val onOpen: (Screen) -> Unit,
    private val m: JSONObject,
) : () -> Unit {
    override fun invoke() {
        onOpen(
            Screen.Profile(m.optString("name")),
        )
    }
}
