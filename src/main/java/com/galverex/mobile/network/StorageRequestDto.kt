/*
 * Holds one storage request's size, months, prices and status; upiLink and validUntil default to
 * null.
 */
package com.galverex.mobile.network

data class StorageRequestDto(
    val id: String,
    val sizeGb: Int,
    val sizeLabel: String,
    val months: Int,
    val monthlyPrice: Double,
    val totalAmount: Double,
    val status: String,
    val upiLink: String? = null,
    val validUntil: String? = null
)
