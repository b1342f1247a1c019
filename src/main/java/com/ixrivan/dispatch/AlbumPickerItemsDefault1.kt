/*
 * A function object that ignores its argument and always returns null.
 */
package com.ixrivan.dispatch

object AlbumPickerItemsDefault1 : (Any?) -> Nothing?
{
    override fun invoke(item: Any?): Nothing? = null
}
