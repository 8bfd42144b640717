package com.galverex.mobile.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.LruCache
import android.util.Size

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

// Miniatures de la libreria.
//
//  - Telefono -> archivo + MediaStore.loadThumbnail (API 29+; si no hay o
//    falla, cae al frame del video/submuestreo).
//  - Server -> se descarga y se cachea en disco por URL.
//
// Todo best-effort: cualquier fallo da null.
object ThumbnailStore {

    /**
     * The limit counts entries, not bytes.
     */
    private val cache = LruCache<String, ImageBitmap>(150)
    private const val DIR = "thumbs"
    private const val TARGET_PX = 160
    private const val MAX_BYTES = 2_097_152   // tope de descarga (2 MiB)

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Clave de la URL sin su query string. */
    fun stableKey(url: String): String = url.substringBefore('?')

    fun get(key: String): ImageBitmap? = cache.get(key)

    /** Carga (y cachea) una miniatura; null si no hay o fallo. */
    fun load(context: Context, key: String, uri: Uri?, url: String?, isVideo: Boolean): ImageBitmap? =
        runCatching {
            val bmp = when {
                uri != null -> fromPhone(context, uri, isVideo)
                url != null -> fromServer(context, url)
                else -> null
            }
            bmp?.asImageBitmap()
        }.getOrNull()?.also { cache.put(key, it) }

    /** Descarga a disco, en segundo plano, las miniaturas del server que aun
     *  no estan guardadas (best-effort). */
    suspend fun prefetch(context: Context, urls: List<String>) = withContext(Dispatchers.IO) {
        // The isFile check also skips a second URL that differs only in its query once the first
        // one is saved.
        urls.distinct().forEach { url ->
            if (fileFor(context, url).isFile) return@forEach
            runCatching { download(url)?.let { save(context, url, it) } }
        }
    }

    fun clear(context: Context) {
        cache.evictAll()
        File(context.filesDir, DIR).listFiles()?.forEach { it.delete() }
    }

    // ── disco (server) ──────────────────────────────────────────────────────

    private fun fileFor(context: Context, url: String): File {
        // Hashes the URL without its query, so URLs differing only in query share one file. The
        // hex digest also makes a filename with no unsafe characters.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(stableKey(url).toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(File(context.filesDir, DIR), hash)
    }

    private fun save(context: Context, url: String, bytes: ByteArray) {
        val file = fileFor(context, url)
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(bytes)
        // The temp file is written first so a reader never sees a half-written thumbnail. On some
        // filesystems renameTo fails when the target exists, so the target is deleted and the
        // rename retried.
        if (!tmp.renameTo(file)) {   // si el destino ya existe, se reemplaza
            file.delete()
            tmp.renameTo(file)
        }
    }

    /** GET del server; null si falla, viene vacio o supera MAX_BYTES. */
    private fun download(url: String): ByteArray? {
        client.newCall(Request.Builder().url(url).build()).execute().use { res ->
            if (!res.isSuccessful) return null
            return res.body?.bytes()?.takeIf { it.isNotEmpty() && it.size <= MAX_BYTES }
        }
    }

    // ── decodificado ────────────────────────────────────────────────────────

    private fun fromPhone(context: Context, uri: Uri, isVideo: Boolean): Bitmap? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                context.contentResolver.loadThumbnail(uri, Size(TARGET_PX, TARGET_PX), null)
            }.getOrNull()?.let { return it }
        }
        if (isVideo) {
            val mmr = MediaMetadataRetriever()
            return try {
                mmr.setDataSource(context, uri)
                // Takes the sync frame nearest to 1 s, which avoids a black first frame and
                // decodes faster.
                mmr.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let(::scaled)
            } finally {
                runCatching { mmr.release() }
            }
        }
        // Imagen sin miniatura del sistema: decodificado con submuestreo por bounds.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleFor(bounds.outWidth, bounds.outHeight)
        }
        return context.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, opts) }
    }

    private fun fromServer(context: Context, url: String): Bitmap? {
        val file = fileFor(context, url)
        if (file.isFile) {
            // Ya en disco; si el archivo se corrompio se desecha y se baja de nuevo.
            BitmapFactory.decodeFile(file.path)?.let { return it }
            file.delete()
        }
        val bytes = download(url) ?: return null
        // Bytes reach disk only after they decode, so a bad response is never cached.
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        runCatching { save(context, url, bytes) }
        return bmp
    }

    private fun sampleFor(w: Int, h: Int): Int {
        var s = 1
        // Doubles the sample size while the short side, halved once more, still reaches TARGET_PX.
        // For example, 4000x3000 gives s=16, so the short side comes out near 187. If the bounds
        // pass failed, outWidth and outHeight are -1 and s stays 1.
        while (minOf(w, h) / (s * 2) >= TARGET_PX) s *= 2
        return s
    }

    private fun scaled(frame: Bitmap): Bitmap {
        val short = minOf(frame.width, frame.height).coerceAtLeast(1)
        if (short <= TARGET_PX) return frame
        // For example, a 1920x1080 frame gives f≈0.148 and a 284x160 result.
        val f = TARGET_PX.toFloat() / short
        return Bitmap.createScaledBitmap(
            frame, (frame.width * f).toInt().coerceAtLeast(1),
            (frame.height * f).toInt().coerceAtLeast(1), true,
        )
    }
}
