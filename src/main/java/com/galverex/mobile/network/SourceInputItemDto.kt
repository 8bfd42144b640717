/*
 * One selectable source input, where only id and label are required.
 */
package com.galverex.mobile.network

data class SourceInputItemDto(
    val id: String,
    val label: String,
    val type: String? = null,
    val connected: Boolean? = null,
    val defaultLabel: String? = null,
)
