package com.ixrivan.dispatch

class AlbumPickerItemsDefault2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any?
{
    /**
     * Turns an index into the item's key; index must lie within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
