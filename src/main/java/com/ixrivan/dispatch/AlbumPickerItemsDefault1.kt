package com.ixrivan.dispatch

object AlbumPickerItemsDefault1 : (Any?) -> Nothing?
{
    /**
     * Maps every item to null, whatever its value.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
