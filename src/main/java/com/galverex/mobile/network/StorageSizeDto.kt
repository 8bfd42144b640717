/*
 * Describes one storage size option with its label and monthly price.
 */
package com.galverex.mobile.network

data class StorageSizeDto(
    val sizeGb: Int,
    val label: String,
    val monthlyPrice: Double
)
