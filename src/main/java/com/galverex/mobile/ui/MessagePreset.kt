package com.galverex.mobile.ui

import com.galverex.mobile.network.MessageTargetsDto

/**
 * A message's settings: text, display flags, colour, duration and targets.
 * [targets] is null when nothing was scoped.
 */
internal data class MessagePreset(
    val text: String,
    val fullScreen: Boolean,
    val emergency: Boolean,
    val colourId: String?,
    val minutes: Int?,
    val targets: MessageTargetsDto?,
    val reference: Boolean,
)

/** Opens the compose form; a null [preset] opens it blank. */
internal class ComposeStart(val preset: MessagePreset?)
