/*
 * Maps a list position to its item's content type by applying the stored function.
 */
package com.ixrivan.dispatch

class FieldWorkTabItems54ContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the list makes items[index] throw instead of returning null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
