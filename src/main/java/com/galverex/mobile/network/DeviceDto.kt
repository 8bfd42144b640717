package com.galverex.mobile.network

/**
 * isReachable sits in the class body, so equals, hashCode, copy and toString ignore it and it
 * always follows isOnline. lastHeartbeatAt, spaceName and fingerprintHash have no defaults and
 * must always be passed, even as null.
 */
data class DeviceDto(
    val id: String,
    val name: String,
    val status: String,
    val lastHeartbeatAt: String?,
    val activated: Boolean,
    /** État "en ligne" fourni par le serveur. Défaut false si absent. */
    val isOnline: Boolean = false,
    val spaceName: String?,
    val fingerprintHash: String?,
    val orientation: String = "landscape",
    val aspectRatio: String = "16:9",
    val oneTimeActivation: Boolean = false,
    // Appareil en lecture seule. Défaut false si absent.
    val readOnly: Boolean = false,
    val subscriptionStatus: String? = null,
    // Libellé d'abonnement affiché pour l'appareil.
    val subscriptionStatusLabel: String? = null,
    val planLabel: String? = null,
    // Entrées source (HDMI/Composite) annoncées par la box. Défaut null si absent.
    val sourceInputs: List<SourceInputDto>? = null,
    val currentSourceInputId: String? = null,
    // État de l'alimentation écran ; null tant qu'il n'est pas connu.
    val powerControl: String? = null,
    val screenOn: Boolean? = null,
    val runningPlaylistId: String? = null,
    val runningPlaylistName: String? = null,
    val chosenPlaylistId: String? = null,
    val chosenPlaylistName: String? = null,
    val planEnded: Boolean = false,
    val scheduledOff: Boolean = false,
    val scheduledOnAt: String? = null,
    val sleeping: Boolean = false
) {
    /**
     * Une seule définition de "en ligne" dans toute l'app : reprend [isOnline].
     */
    val isReachable: Boolean get() = isOnline

    /** What the display plays now: its running playlist, null when nothing runs. */
    val currentContentName: String? get() = runningPlaylistName

    /** The screen can be woken or put to sleep when the display reports a way to control it. */
    val canTogglePower: Boolean get() = !powerControl.isNullOrBlank()
}
