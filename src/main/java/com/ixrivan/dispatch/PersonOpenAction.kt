/*
 * Opens a profile screen keyed by the member's name, or an empty string if the name is absent.
 */
package com.ixrivan.dispatch

import org.json.JSONObject

internal class PersonOpenAction(
    private val onOpen: (Screen) -> Unit,
    private val m: JSONObject,
) : () -> Unit {
    override fun invoke() {
        onOpen(
            Screen.Profile(m.optString("name")),
        )
    }
}
