package com.ixrivan.dispatch

class AlbumPickerItemsDefault2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any?
{
    /**
     * Turns an index into the item's key; p1 must lie within items.
     */
    override fun invoke(p1: Int): Any? = key.invoke(items[p1])
}
