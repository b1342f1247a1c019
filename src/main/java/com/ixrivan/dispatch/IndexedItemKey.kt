package com.ixrivan.dispatch

/** 按索引取出列表项并交给 key 计算 */
class IndexedItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : ((Int) -> Any?) {
    /**
     * Throws IndexOutOfBoundsException when index is outside the indices of items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
