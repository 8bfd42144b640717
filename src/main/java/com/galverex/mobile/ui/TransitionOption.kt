package com.galverex.mobile.ui

// --------------------------------------------------------------------------
// Estilo de animación (transiciones) entre slides del video: valor, etiqueta
// y grupo.
// --------------------------------------------------------------------------
data class TransitionOption(val value: String, val label: String, val group: String)
