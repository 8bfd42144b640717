package com.galverex.mobile.network

/** Profil court de l’utilisateur connecté (header mobile). */
data class MobileProfileDto(
    val id: String? = null,
    val email: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val hasAvatar: Boolean = false,
)
