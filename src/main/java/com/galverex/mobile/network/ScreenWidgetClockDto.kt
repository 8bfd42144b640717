package com.galverex.mobile.network

/**
 * Config de l'horloge + date d'un widget.
 * Tous les champs sont optionnels.
 */
data class ScreenWidgetClockDto(
    val hour24: Boolean? = null,
    val showSeconds: Boolean? = null,
    val showDate: Boolean? = null,
    val textColor: String? = null,
    val backgroundColor: String? = null,
    /** Décalage UTC en minutes. */
    val utcOffsetMinutes: Int? = null,
)
