/*
 * Holds one storage expansion: its id, an integer size and an optional validity end as text.
 */
package com.galverex.mobile.network

data class StorageExpansionDto(
    val id: String,
    val sizeGb: Int,
    val validUntil: String? = null
)
