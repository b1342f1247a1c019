/*
 * A shared click handler that does nothing when invoked.
 */
package com.ixrivan.dispatch

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
