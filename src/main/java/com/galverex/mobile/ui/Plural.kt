/*
 * Formats a count followed by its singular or plural noun.
 */
package com.galverex.mobile.ui

fun plural(count: Number, one: String, many: String = one + "s"): String {
    // Fractions are truncated, so 1.9 prints "1" with the singular noun.
    val amount = count.toLong()
    return "$amount ${if (amount == 1L) one else many}"
}
