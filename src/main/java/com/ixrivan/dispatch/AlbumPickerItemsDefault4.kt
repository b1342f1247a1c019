package com.ixrivan.dispatch

class AlbumPickerItemsDefault4(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any?
{
    /**
     * Turns an index into the item's content type; index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
