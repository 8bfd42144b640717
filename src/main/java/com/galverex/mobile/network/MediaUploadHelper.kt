package com.galverex.mobile.network

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Helpers partagés par les uploads mobile :
 *
 *  - tailles max autorisées,
 *  - le client HTTP **brut** utilisé pour PUT les bytes vers le stockage,
 *  - les conversions MIME → MediaType partagées avec le multipart.
 */
object MediaUploadHelper {
    /** Taille max envoyée via la route multipart. */
    const val MAX_MEDIA_UPLOAD_BYTES: Long = 95L * 1024 * 1024

    /** Taille max via la voie **directe** (PUT vers le stockage). */
    const val MAX_DIRECT_UPLOAD_BYTES: Long = 4_294_967_296L

    /** Client brut, sans interceptor d'auth. Timeouts larges pour gros fichiers. */
    private val directClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.MINUTES)
            .readTimeout(5, TimeUnit.MINUTES)
            .build()
    }

    /**
     * PUT du fichier vers l'URL donnée, avec tous les headers fournis
     * (`Content-Type` par défaut à `application/octet-stream`).
     *
     * Bloquant — appeler depuis `Dispatchers.IO`.
     */
    fun putToStorage(
        url: String,
        file: File,
        headers: Map<String, String>,
    ) {
        // Looked up case-sensitively: a "content-type" key is missed here, but still sent as a
        // header.
        val contentType = headers["Content-Type"] ?: "application/octet-stream"
        val request = Request.Builder()
            .url(url)
            .put(file.asRequestBody(contentType.toMediaTypeOrOctet()))
            .apply {
                // header() replaces any same-named header, so a caller's Content-Type is also sent
                // verbatim as a request header.
                headers.forEach { (k, v) -> header(k, v) }
            }
            .build()

        // use closes the response body even when error() throws below.
        directClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                // error() throws IllegalStateException, so callers must catch it to keep going.
                error("Upload to storage failed (HTTP ${resp.code}). Please try again.")
            }
        }
    }

    fun partFromFile(fieldName: String, file: File, mimeType: String): MultipartBody.Part {
        val body = file.asRequestBody(mimeType.toMediaTypeOrOctet())
        // The multipart filename is always the local file name, never a caller-chosen one.
        return MultipartBody.Part.createFormData(fieldName, file.name, body)
    }

    fun textPart(value: String): RequestBody =
        value.toRequestBody("text/plain".toMediaTypeOrOctet())

    /**
     * A malformed type like "foo" falls back to application/octet-stream instead of failing the
     * upload.
     */
    private fun String.toMediaTypeOrOctet(): MediaType {
        return try {
            toMediaType()
        } catch (_: Throwable) {
            "application/octet-stream".toMediaType()
        }
    }
}
