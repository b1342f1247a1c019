/*
 * Maps a list position to a non-null key computed from the item there.
 */
package com.ixrivan.dispatch

class FieldWorkTabItems54Key(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
