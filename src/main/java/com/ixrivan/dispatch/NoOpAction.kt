package com.ixrivan.dispatch

/**
 * One shared stateless instance for items that do nothing on tap.
 */
private object NoOpAction : () -> Unit {
    override fun invoke() {}
}
