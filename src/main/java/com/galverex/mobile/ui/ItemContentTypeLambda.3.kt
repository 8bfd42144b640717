package com.galverex.mobile.ui

import kotlin.jvm.internal.Lambda

/**
 * Maps an index to the content type of items[index]. An out-of-range index throws.
 */
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
