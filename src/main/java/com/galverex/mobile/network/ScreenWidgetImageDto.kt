/*
 * Widget image data, nested as ScreenWidgetDto.image; every field defaults to null.
 */
package com.galverex.mobile.network

data class ScreenWidgetImageDto(
    val url: String? = null,
    val hash: String? = null,
    val width: Int? = null,
    val height: Int? = null,
)
