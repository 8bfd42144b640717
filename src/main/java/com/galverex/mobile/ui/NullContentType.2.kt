package com.galverex.mobile.ui

/**
 * Returns null for every item, putting all items in a single content type.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
