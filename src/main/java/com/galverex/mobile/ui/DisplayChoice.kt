package com.galverex.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.MessageTargetsDto

/** "All displays" / "Specific groups" / "Only these displays" picker state. Exactly one mode is
 *  active at a time; the ID lists are kept separately from the mode, so switching modes does not
 *  clear what was picked. */
class DisplayChoice(all: Boolean = true, deviceIds: List<String> = emptyList()) {
    enum class Mode { ALL, GROUPS, DEVICES }

    /**
     * The constructor can only start in ALL or DEVICES mode, and never in GROUPS.
     */
    var mode by mutableStateOf(if (all) Mode.ALL else Mode.DEVICES)
    /**
     * Group selections always start empty because the constructor takes no group ids.
     */
    val groupIds = mutableStateListOf<String>()
    val deviceIds = mutableStateListOf<String>().also { it.addAll(deviceIds) }

    /** How many entries this choice resolves to — "specific groups" counts the selected groups,
     *  not the devices inside them. */
    fun count(usable: List<DeviceDto>): Int = when (mode) {
        // ALL counts the usable list passed in, not deviceIds.
        Mode.ALL -> usable.size
        Mode.GROUPS -> groupIds.size
        Mode.DEVICES -> deviceIds.size
    }

    /** The chosen targets as sent to the server: all displays, the chosen groups or the chosen displays. */
    fun payload(): MessageTargetsDto = when (mode) {
        Mode.ALL -> MessageTargetsDto(allDisplays = true)
        Mode.GROUPS -> MessageTargetsDto(allDisplays = false, groupIds = groupIds.toList())
        Mode.DEVICES -> MessageTargetsDto(allDisplays = false, deviceIds = deviceIds.toList())
    }
}
