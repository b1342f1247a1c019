package com.ixrivan.dispatch

class AlbumPickerItemsDefault4(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any?
{
    /**
     * Turns an index into the item's content type; p1 must lie within items.
     */
    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}
