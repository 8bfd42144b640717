/*
 * The current source, with every field nullable and defaulting to null.
 */
package com.galverex.mobile.network

data class SourceNowDto(
    val inputId: String? = null,
    val label: String? = null,
    val until: String? = null,
)
