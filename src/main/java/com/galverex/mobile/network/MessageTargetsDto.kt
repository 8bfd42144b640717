package com.galverex.mobile.network

/**
 * All three fields may be null, and nothing here makes them mutually exclusive.
 */
data class MessageTargetsDto(
    val allDisplays: Boolean? = null,
    val groupIds: List<String>? = null,
    val deviceIds: List<String>? = null,
    // What the server shows for these targets, e.g. "All displays" or "Lobby screen, Cafe menu".
    val label: String? = null,
)
