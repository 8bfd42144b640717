package com.galverex.mobile.network

/**
 * Widget affiché sur l'écran.
 *
 * Tous les champs sont nullable.
 */
data class ScreenWidgetDto(
    val id: String? = null,
    val kind: String? = null,
    val position: String? = null,
    val heightRatio: Double? = null,
    val opacity: Int? = null,
    val image: ScreenWidgetImageDto? = null,
    /** Config horloge + date. */
    val clock: ScreenWidgetClockDto? = null,
)
