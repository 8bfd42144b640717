package com.galverex.mobile.network

/** Quota de base offerte par type d'écran. */
data class FreeGbPerDisplayDto(
    val direct: Int,
    val expert: Int,
    val single: Int = 0,
)
