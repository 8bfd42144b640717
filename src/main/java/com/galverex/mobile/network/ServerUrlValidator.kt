/*
 * Turns a typed server address into a base URL ending in /api/v1/, and warns when its host only
 * works from the emulator.
 */
package com.galverex.mobile.network

import java.net.URI

object ServerUrlValidator {
    private val emulatorHosts = setOf("10.0.2.2", "", "", "")

    fun normalizeBaseUrl(raw: String, defaultUrl: String): String {
        var url = raw.trim().ifEmpty { defaultUrl.trim() }
        if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
            url = "http://$url"
        }
        url = url.trimEnd('/')
        // An address that does not parse as a URI gives an empty path, so the suffix is still
        // appended.
        val path = runCatching { URI(url).path?.trim('/') }.getOrNull().orEmpty()
        if (!path.equals("api/v1", ignoreCase = true) && !path.contains("api/v1/")) {
            url += "/api/v1"
        }
        return "$url/"
    }

    fun warningForPhysicalDevice(url: String): String? {
        // An address that does not parse, or has no host, gets no warning.
        val host = runCatching { URI(url.trimEnd('/')).host?.lowercase() }.getOrNull()
            ?: return null
        if (host in emulatorHosts) {
            return "This URL only works on the Android emulator. On a real phone use your PC's Wi\u2011Fi IP, e.g. http://192.168.x.x:4000/api/v1/"
        }
        if (host.endsWith(".local")) {
            return null
        }
        return null
    }
}
