package com.galverex.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

// Full-app design system with a dark and a light palette.
//
// The neutrals are Compose-state-backed so the whole app recolors live when
// `Neon.isLight` is toggled. Reading the current branch inside composition
// registers the dependency, so subtrees recompose on a toggle.
internal object Neon {
    var isLight by mutableStateOf(false)

    // Brand accents — identical in both themes (cyan varies per theme).
    val blue = Color(0xFF2F7BFFu)
    /**
     * Unlike the other accents, cyan is a getter so it follows isLight; turning it into a plain
     * val would fix it at the dark value read at init.
     */
    val cyan get() = if (isLight) Color(0xFF0284C7u) else Color(0xFF38BDF8u)
    val amber = Color(0xFFFFA41Bu)
    val green = Color(0xFF22C55Eu)
    val red = Color(0xFFF43F5Eu)

    // Neutrals — per-theme literals.
    val background get() = if (isLight) Color(0xFFF2F5FAu) else Color(0xFF050914u)
    /**
     * In the light palette surface and card are both white; only the dark palette tells them
     * apart.
     */
    val surface get() = if (isLight) Color(0xFFFFFFFFu) else Color(0xFF0B1324u)
    val card get() = if (isLight) Color(0xFFFFFFFFu) else Color(0xFF0E1830u)
    val outline get() = if (isLight) Color(0xFFD5DDEAu) else Color(0xFF1E2B47u)
    val text get() = if (isLight) Color(0xFF0F172Au) else Color(0xFFEAF0FAu)
    val textDim get() = if (isLight) Color(0xFF5B6B86u) else Color(0xFF8C9BB8u)
    val titleSoft get() = if (isLight) Color(0xFF334766u) else Color(0xFFA9B8D6u)
}
