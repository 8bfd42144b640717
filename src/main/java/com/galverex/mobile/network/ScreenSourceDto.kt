package com.galverex.mobile.network

/**
 * Source courante de l'écran et éventuelle bascule planifiée.
 */
data class ScreenSourceDto(
    val currentInputId: String? = null,
    val label: String? = null,
    val type: String? = null,
    val external: Boolean? = null,
    val scheduled: ScreenSourceScheduledDto? = null,
)
