/*
 * Callback that opens the Inbox screen through onOpen.
 */
package com.ixrivan.dispatch

class OpenInboxAction(private val onOpen: (Screen) -> Unit) : () -> Unit {
    override fun invoke() = onOpen(Screen.Inbox)
}
