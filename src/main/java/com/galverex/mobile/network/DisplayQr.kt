package com.galverex.mobile.network

import android.net.Uri

/**
 * A parsed display pairing QR, carrying a pin (`p` query parameter)
 * and a claim (`c` query parameter).
 */
data class DisplayQr(val pin: String, val claim: String) {
    companion object {
        /** Parse + validate a scanned QR string. Returns null if it isn't a well-formed
         *  pairing QR; never throws. */
        fun parse(raw: String?): DisplayQr? {
            val s = raw?.trim().orEmpty()
            if (s.isEmpty()) return null
            // Guarded so the never-throws promise holds: only a hierarchical URI has query parameters.
            val uri = runCatching { Uri.parse(s) }.getOrNull()?.takeIf { it.isHierarchical } ?: return null
            // A missing parameter becomes empty, which fails the checks below, so absent and blank
            // values both yield null.
            val p = uri.getQueryParameter("p")?.trim().orEmpty()
            val c = uri.getQueryParameter("c")?.trim().orEmpty()
            // Pin is exactly ten digits; claim is 12 to 64 ASCII letters or digits.
            if (!Regex("^\\d{10}\$").matches(p)) return null
            if (!Regex("^[A-Za-z0-9]{12,64}\$").matches(c)) return null
            return DisplayQr(p, c)
        }
    }
}
