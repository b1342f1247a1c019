/*
 * A click handler that opens a group screen for the captured group JSON, using its id and name.
 */
package com.ixrivan.dispatch

import org.json.JSONObject

internal class GroupOpenAction(
    private val onOpen: (Screen) -> Unit,
    private val g: JSONObject,
) : () -> Unit {
    override fun invoke() {
        onOpen(
            Screen.Group(
                g.optInt("id"),
                g.optString("name"),
                true,
            ),
        )
    }
}
