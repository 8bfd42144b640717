/*
 * Holds a storage request's size in gigabytes and its duration in months.
 */
package com.galverex.mobile.network

data class CreateStorageRequestBody(
    val sizeGb: Int,
    val months: Int
)
