/*
 * Widget image upload record; width and height default to zero, the preview URL to null.
 */
package com.galverex.mobile.network

data class WidgetImageUploadDto(
    val imageKey: String,
    val width: Int = 0,
    val height: Int = 0,
    val previewUrl: String? = null,
)
