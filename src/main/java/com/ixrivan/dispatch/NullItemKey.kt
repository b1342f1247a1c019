package com.ixrivan.dispatch

/** 对任意输入都返回 null 的函数 */
object NullItemKey : ((Any?) -> Any?) {
    /**
     * Ignores its argument, so every item maps to null.
     */
    override fun invoke(item: Any?): Any? = null
}
