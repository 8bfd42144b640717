package com.galverex.mobile.ui

import kotlin.jvm.internal.Lambda

/**
 * Every item gets a null content type, so all items share one type.
 */
object NullContentType : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
