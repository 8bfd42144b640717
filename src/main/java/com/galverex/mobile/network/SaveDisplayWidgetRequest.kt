/*
 * Holds the fields for saving a display widget; each field defaults to null, so a caller can build
 * it from any subset of them.
 */
package com.galverex.mobile.network

data class SaveDisplayWidgetRequest(
    val kind: String? = null,
    val name: String? = null,
    val position: String? = null,
    val size: String? = null,
    val opacity: Int? = null,
    val clock: WidgetClockDto? = null,
    val imageKey: String? = null,
    val allDisplays: Boolean? = null,
    val groupIds: List<String>? = null,
    val deviceIds: List<String>? = null,
    val enabled: Boolean? = null
)
