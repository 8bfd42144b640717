package com.galverex.mobile.ui

// Mounting template: its rotation, display label, whether the frame is wide and
// whether the preview content is mirrored.
internal data class Mounting(val rotation: String, val label: String, val wide: Boolean, val flipped: Boolean)
