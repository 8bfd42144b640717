package com.galverex.mobile.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Saves the last JSON answer of every read (GET) call on the phone. If the
 * connection fails, or the server answers with an error >= 500, the saved copy is
 * served instead.
 *
 * Saved copies are keyed by the signed-in user and organization, so accounts never mix.
 *
 * Copies saved more than ONLINE_PROOF_MS ago have their boolean `isOnline` fields
 * set to false, so an old online state is never shown as live.
 */
object OfflineCache {

    /** saved answers older than this are deleted on init. */
    private const val MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000

    /**
     * Saved copies older than this are served "without online"
     * (isOnline:true -> false).
     */
    const val ONLINE_PROOF_MS = 60L * 1000

    /** answers larger than this are not saved. */
    private const val MAX_BODY = 2L * 1024 * 1024

    /** cache folder; null if not initialized => nothing is cached, requests just pass. */
    @Volatile
    private var dir: File? = null

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** path fragments whose answers are not saved. */
    private val SKIP = listOf("/auth/", "/health", "/app-updates/")

    /** no response at all to the last server request. */
    var noAnswer by mutableStateOf(false)
        private set

    /**
     * Posted to the main looper, so noAnswer only changes on the main thread.
     */
    private fun answered(yes: Boolean) = main.post { noAnswer = !yes }
    private val main = Handler(Looper.getMainLooper())

    fun init(context: Context) {
        val d = File(context.filesDir, "api-cache").apply { mkdirs() }
        dir = d
        val cutoff = System.currentTimeMillis() - MAX_AGE_MS
        // This also removes leftover .tmp files older than MAX_AGE_MS.
        d.listFiles()?.forEach { if (it.lastModified() < cutoff) it.delete() }
    }

    /** deletes all saved answers. */
    fun clear() {
        // The folder stays set, so caching continues after clear.
        dir?.listFiles()?.forEach { it.delete() }
    }

    /**
     * OkHttp interceptor: saves successful responses; on a network failure or an
     * error >= 500 it sends the saved copy instead. Other errors
     * (401/403/404 etc) are not masked by the saved one.
     */
    fun interceptor(token: () -> String?): Interceptor = Interceptor { chain ->
        val req = chain.request()
        // Paths ending in "/screen" always bypass the cache.
        val manual = req.url.encodedPath.endsWith("/screen")

        if (req.method != "GET" || manual || SKIP.any { req.url.encodedPath.contains(it) } || dir == null)
            return@Interceptor chain.proceed(req)

        // The key is taken before the call, with the token current at request time.
        val key = keyFor(req, token())
        val response = try {
            chain.proceed(req)
        } catch (e: IOException) {
            answered(false)
            // no connection: use the saved copy if there is one, otherwise rethrow.
            return@Interceptor read(key, req) ?: throw e
        }
        answered(true)

        if (response.isSuccessful) {
            save(key, response)
        } else if (response.code >= 500) {
            // connection is there, answer is broken: use the saved copy.
            read(key, req)?.let {
                // Close the error body before handing back the saved copy.
                response.close()
                return@Interceptor it
            }
        }
        response
    }

    /** saves a copy of a JSON response; the body is peeked, so the original stays readable. */
    private fun save(key: String, response: Response) {
        val d = dir ?: return
        // A response with no body or no content type is not saved.
        if ((response.body?.contentType()?.toString() ?: "").contains("json").not()) return
        try {
            // read at most one byte over the cap; larger answers are not saved.
            val bytes = response.peekBody(MAX_BODY + 1).bytes()
            if (bytes.size > MAX_BODY) return
            // Write to a temp file and then rename it, so a reader never sees a half-written copy.
            val f = File(d, "$key.tmp")
            f.writeBytes(bytes)
            // If the rename fails, delete the old copy and try once more; a second failure leaves
            // only the temp file.
            if (!f.renameTo(File(d, key))) {
                File(d, key).delete()
                f.renameTo(File(d, key))
            }
        } catch (e: Throwable) {
            Log.w(TAG, "could not save ${response.request.url.encodedPath}: ${e.message}")
        }
    }

    /** saved answer as a 200 response carrying the saving time in X-GalveRex-Saved-Copy. */
    private fun read(key: String, request: Request): Response? {
        val d = dir ?: return null
        val f = File(d, key)
        if (!f.isFile) return null
        val saved = runCatching { f.readBytes() }.getOrNull() ?: return null
        // copies saved more than ONLINE_PROOF_MS ago get their online markers reset to false.
        val body = if (System.currentTimeMillis() - f.lastModified() > ONLINE_PROOF_MS) withoutOnline(saved) else saved
        // A saved copy is always served as 200, whatever status the failed call had.
        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(200)
            .message("OK (saved copy)")
            .header("Content-Type", JSON.toString())
            .header("X-GalveRex-Saved-Copy", f.lastModified().toString())
            .body(body.toResponseBody(JSON))
            .build()
    }

    /**
     * Sets every boolean isOnline field in the saved JSON, at any depth, to false.
     * Returns the input unchanged if it cannot be parsed.
     */
    private fun withoutOnline(saved: ByteArray): ByteArray = runCatching {
        val root: JsonElement = JsonParser.parseString(String(saved, Charsets.UTF_8))
        clearOnline(root)
        root.toString().toByteArray(Charsets.UTF_8)
    }.getOrDefault(saved)

    private fun clearOnline(el: JsonElement) {
        when {
            el.isJsonArray -> el.asJsonArray.forEach(::clearOnline)
            el.isJsonObject -> el.asJsonObject.entrySet().forEach { entry ->
                val (k, v) = entry
                // Only a boolean isOnline is replaced. Any other isOnline value is searched
                // further.
                if (k == "isOnline" && v.isJsonPrimitive && v.asJsonPrimitive.isBoolean) entry.setValue(JsonPrimitive(false))
                else clearOnline(v)
            }
        }
    }

    /** saved copy of the given path (or null) with its saving time in epoch ms. */
    fun savedCopy(path: String, token: String?): SavedCopy? {
        // Bytes are returned as stored, without the isOnline reset that read applies.
        val d = dir ?: return null
        val f = File(d, keyForPath(path, token))
        if (!f.isFile) return null
        val bytes = runCatching { f.readBytes() }.getOrNull() ?: return null
        return SavedCopy(f.lastModified(), bytes)
    }

    class SavedCopy(val savedAt: Long, val bytes: ByteArray)

    /** hash from scope + path (query included). */
    private fun keyFor(request: Request, token: String?): String {
        /**
         * substringAfter keeps the whole path if "/api/v1" is absent. For example,
         * "/api/v1/devices" with query "page=2" becomes "/devices?page=2", the same form savedCopy
         * expects.
         */
        val path = request.url.encodedPath.substringAfter("/api/v1") +
            request.url.encodedQuery?.let { "?$it" }.orEmpty()
        return keyForPath(path, token)
    }

    private fun keyForPath(path: String, token: String?): String {
        val md = MessageDigest.getInstance("SHA-256")
        // SHA-256 of "scope|path" gives a 64-character hex file name. Equal paths under different
        // scopes never share a file.
        val bytes = md.digest("${scopeOf(token)}|$path".toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** user and organization claims from the token payload, or "anonymous". */
    private fun scopeOf(token: String?): String {
        if (token == null) return "anonymous"
        return runCatching {
            // A token with no second dot-separated part counts as anonymous.
            val payload = token.split('.').getOrNull(1) ?: return "anonymous"
            val obj = JsonParser.parseString(
                String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8)
            ).asJsonObject
            "${claim(obj, "sub")}/${claim(obj, "assumedOrganizationId")}/${claim(obj, "organizationId")}"
        }.getOrDefault("anonymous")
    }

    /**
     * A non-primitive claim throws here, and scopeOf then falls back to "anonymous".
     */
    private fun claim(obj: JsonObject, name: String): String =
        obj.get(name)?.takeUnless { it.isJsonNull }?.asString ?: ""

    private const val TAG = "OfflineCache"
}
