/*
 * Describes one source input by its id, display label and type.
 */
package com.galverex.mobile.network

data class SourceInputDto(
    val id: String,
    val label: String,
    val type: String,
)
