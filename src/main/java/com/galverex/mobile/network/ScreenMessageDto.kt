/*
 * Describes one screen message: text, style, colours, emergency flag and endsInMs, each nullable
 * with a null default.
 */
package com.galverex.mobile.network

data class ScreenMessageDto(
    val id: String? = null,
    val text: String? = null,
    val style: String? = null,
    val emergency: Boolean? = null,
    val textColor: String? = null,
    val backgroundColor: String? = null,
    val endsInMs: Long? = null,
)
