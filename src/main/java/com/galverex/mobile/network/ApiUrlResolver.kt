/*
 * Picks an API base URL the app can reach by checking, in order, the last working endpoint, an
 * optional preferred URL, the build's candidates and the public HTTPS URL with
 * ApiClient.probeHealth. If every one fails, it sweeps the /24 networks around the device's
 * private IPv4 addresses for a host that answers the health check. The first URL that passes is
 * stored in lastResolved, so the next resolve tries it first. lastLanScanAtMs is shared across
 * calls and limits LAN sweeps to one per cooldown window.
 */
package com.galverex.mobile.network

import android.os.Build
import android.util.Log
import com.galverex.mobile.BuildConfig
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

object ApiUrlResolver {
    private const val TAG = "ApiUrlResolver"
    private const val DEFAULT_PORT = 4000
    /**
     * Number of hosts probed in parallel per batch during a LAN sweep; each batch finishes before
     * the next starts.
     */
    private const val SCAN_CONCURRENCY = 32
    /**
     * Minimum gap between LAN sweeps; a resolve inside this window returns null without scanning.
     */
    private const val SCAN_COOLDOWN_MS = 15_000L

    /** Last endpoint that answered a health check — tried first on the next resolve. */
    @Volatile
    private var lastResolved: String? = null

    /**
     * Set when a sweep starts, so a sweep that finds nothing still blocks the next one for the
     * full cooldown.
     */
    @Volatile
    internal var lastLanScanAtMs: Long = 0

    private fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.lowercase().contains("emulator") ||
            Build.MODEL.contains("google_sdk", ignoreCase = true) ||
            Build.MODEL.contains("Emulator", ignoreCase = true) ||
            Build.MODEL.contains("Android SDK built for x86", ignoreCase = true) ||
            Build.MANUFACTURER.contains("Genymotion", ignoreCase = true) ||
            Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") ||
            Build.PRODUCT.contains("sdk", ignoreCase = true)

    private fun portFromBuild(): Int =
        runCatching {
            // This URL has no explicit port, so uri.port is -1 and the result is DEFAULT_PORT,
            // 4000; a parse failure also yields 4000.
            val uri = URI("https://api.example/api/v1/".trim())
            if (uri.port > 0) uri.port else DEFAULT_PORT
        }.getOrDefault(DEFAULT_PORT)

    /**
     * Candidates tried after [lastResolved]. The public HTTPS URL stays last.
     */
    fun candidateBaseUrls(): List<String> {
        val port = portFromBuild()
        // Every entry is normalized before distinct(), so spellings that normalize alike collapse
        // to their first occurrence, keeping the emulator URL first and the public URL last.
        return buildList {
            if (isEmulator()) {
                add("http://10.0.2.2:$port/api/v1/")
            }
            addAll(BuildConfig.API_BASE_URL_CANDIDATES.toList())
            add("https://api.example/api/v1/")
        }.map { ApiClient.normalizeBaseUrl(it) }.distinct()
    }

    /**
     * Probe candidates in order until one passes [ApiClient.probeHealth]; if none does,
     * fall back to scanning the local subnet.
     */
    suspend fun resolveReachable(
        timeoutSec: Long = 4,
        preferred: String? = null,
    ): String? {
        // Normalized again because lastResolved and preferred come from outside candidateBaseUrls;
        // distinct keeps the earliest position, so a remembered URL is not probed twice.
        val ordered =
            buildList {
                lastResolved?.let { add(it) }
                preferred?.takeIf(String::isNotBlank)?.let { add(it) }
                addAll(candidateBaseUrls())
            }.map { ApiClient.normalizeBaseUrl(it) }
                .distinct()

        for (baseUrl in ordered) {
            // A null result means healthy; any non-null error moves on to the next candidate, each
            // waiting up to timeoutSec.
            val err = ApiClient.probeHealth(baseUrl, timeoutSec)
            if (err == null) {
                lastResolved = baseUrl
                return baseUrl
            }
        }

        // Reached only after every listed candidate failed; returns null at once during the
        // cooldown.
        scanLanForApi(portFromBuild())?.let { discovered ->
            Log.i(TAG, "Discovered console at $discovered")
            lastResolved = discovered
            return discovered
        }
        return null
    }

    /** Private (RFC 1918) IPv4 addresses of this device's up, non-loopback interfaces. */
    internal fun localPrivateIpv4s(): List<String> {
        val out = mutableListOf<String>()
        val interfaces =
            try {
                NetworkInterface.getNetworkInterfaces()
            } catch (_: Throwable) {
                null
            } ?: return out

        while (interfaces.hasMoreElements()) {
            val nif = interfaces.nextElement()
            // Down and loopback interfaces are skipped, so the sweep covers only networks the
            // device is on.
            if (!nif.isUp || nif.isLoopback) continue
            val addresses = nif.inetAddresses
            while (addresses.hasMoreElements()) {
                val addr = addresses.nextElement()
                val v4 = addr as? Inet4Address ?: continue
                if (v4.isLoopbackAddress) continue
                val host = v4.hostAddress ?: continue
                if (isPrivateIpv4(host)) out += host
            }
        }
        // distinct() drops an address reported by more than one interface.
        return out.distinct()
    }

    private fun isPrivateIpv4(host: String): Boolean {
        val parts = host.split('.')
        if (parts.size != 4) return false
        val a = parts[0].toIntOrNull() ?: return false
        val b = parts[1].toIntOrNull() ?: return false
        // 10.0.0.0/8, 172.16.0.0/12, 192.168.0.0/16
        return when {
            a == 10 -> true
            a == 172 && b in 16..31 -> true
            a == 192 && b == 168 -> true
            else -> false
        }
    }

    private suspend fun scanLanForApi(port: Int): String? =
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            if (now - lastLanScanAtMs < SCAN_COOLDOWN_MS) return@withContext null
            lastLanScanAtMs = now

            val local = localPrivateIpv4s()
            if (local.isEmpty()) return@withContext null

            val prefixes = local.map { ip -> ip.substringBeforeLast('.') }.distinct()
            val selfAddrs = local.toSet()
            val hosts =
                buildList {
                    for (prefix in prefixes) {
                        for (suffix in 1..254) {
                            val candidate = "$prefix.$suffix"
                            if (candidate !in selfAddrs) add(candidate)
                        }
                    }
                }
            if (hosts.isEmpty()) return@withContext null

            // Batches run in order. Within a batch, all probes finish, each with a one-second
            // timeout, and then the first hit in host order wins. A full /24 of 253 hosts makes 8
            // batches.
            for (chunk in hosts.chunked(SCAN_CONCURRENCY)) {
                val hit =
                    coroutineScope {
                        chunk.map { host ->
                            async {
                                val base = ApiClient.normalizeBaseUrl("http://$host:$port/api/v1/")
                                if (ApiClient.probeHealth(base, 1) == null) base else null
                            }
                        }.awaitAll().firstOrNull { it != null }
                    }
                if (hit != null) return@withContext hit
            }
            null
        }
}
