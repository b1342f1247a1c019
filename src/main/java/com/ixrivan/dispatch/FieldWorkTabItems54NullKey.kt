/*
 * Stateless function that returns null for every item, whatever is passed in.
 */
package com.ixrivan.dispatch

object FieldWorkTabItems54NullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
