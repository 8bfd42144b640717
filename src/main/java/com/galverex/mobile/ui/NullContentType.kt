/*
 * Content-type function that returns null for any item it gets.
 */
package com.galverex.mobile.ui

private object NullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
