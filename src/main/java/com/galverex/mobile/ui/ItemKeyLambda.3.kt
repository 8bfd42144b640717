package com.galverex.mobile.ui

import kotlin.jvm.internal.Lambda

/**
 * Maps an index to the key of items[index]. The index must be within the list's range.
 */
class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
