package com.galverex.mobile.ui

/**
 * Maps an index to the key of the item at that index; an index outside items throws.
 */
class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
