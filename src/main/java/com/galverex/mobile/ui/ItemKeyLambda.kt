/*
 * Resolves an index into the key of the item stored there.
 */
package com.galverex.mobile.ui

private class ItemKeyLambda<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
