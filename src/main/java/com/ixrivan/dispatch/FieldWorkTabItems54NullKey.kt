package com.ixrivan.dispatch

/**
 * Returns null for every argument; the argument is never read.
 */
object FieldWorkTabItems54NullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
