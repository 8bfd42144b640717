package com.galverex.mobile.ui

/**
 * Maps an index to the content type of the item at that index; same bounds rule as the key mapper.
 */
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
