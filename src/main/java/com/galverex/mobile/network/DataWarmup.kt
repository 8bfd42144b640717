package com.galverex.mobile.network

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.galverex.mobile.ui.ThumbnailStore
import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Background data warm-up: quietly pulls the app's own data so it is already on the
 * device, and collects the thumbnails the playlist details name.
 *
 * A part is fetched when its saved copy is older than its threshold, or, for playlist
 * detail, when the list's `version` for it differs from the saved copy's.
 */
object DataWarmup {

    private const val MINUTE = 60_000L

    /**
     * Ten minutes, 600_000 ms. LIST_AGE is 9 minutes, so list copies saved in one round are stale
     * by the next.
     */
    const val ROUND_EVERY_MS = 10 * MINUTE

    /** How long a copy is trusted before it is asked about again. */
    private const val LIST_AGE = 9 * MINUTE
    private const val PLAYLIST_AGE = 60 * MINUTE
    private const val DETAIL_AGE = 30 * MINUTE

    /** At most this many requests at once. */
    private const val PARALLEL = 3

    /** What a round can warm. Parts with a [listPath] are fetched as lists. */
    enum class Part(val listPath: String?) {
        DEVICES("/mobile/devices"),
        GROUPS("/mobile/groups"),
        SHARED_PLAYLISTS("/mobile/playlists"),
        SCHEDULES("/mobile/schedules"),
        STORAGE("/mobile/storage"),
        ORGANIZATION("/mobile/organization"),
        PROFILE("/mobile/profile"),
        SUBSCRIPTION("/mobile/subscription"),
        NOTIFICATIONS("/mobile/notifications"),
        MESSAGES("/mobile/messages"),
        WIDGETS("/mobile/widgets"),
        POWER_SCHEDULES("/mobile/power-schedules"),

        /** Per-device, per-group and per-playlist parts: fetched one by one for the
         *  ids the lists name. */
        DISPLAY_PLAYLISTS(null),
        DISPLAY_STATUS(null),
        SOURCE_SCHEDULE(null),
        GROUP_DETAIL(null),
        GROUP_PLAYLISTS(null),
        SHARED_PLAYLIST_DETAIL(null),

        /** Re-fetched when stale or when its list row's version changed — see [versionOf]. */
        PLAYLIST_DETAIL(null),
    }

    /** Every part. */
    val ALL_PARTS: Set<Part> = Part.entries.toSet()

    class Result(
        /** The paths actually fetched, saved copies excepted. */
        val fetched: List<String>,
        /** Copies held fresh enough to be left alone. */
        val skipped: Int,
        /** Thumbnails named in the playlist details, for the caller to prefetch. */
        val thumbnailUrls: List<String>,
    )

    /** The server and its saved copies. */
    interface Source {
        /** Fetch fresh; null on any failure (the caller falls back to the saved copy). */
        suspend fun get(path: String): JsonElement?

        /** The saved copy and when it was saved; null if there is none. */
        @Throws(NoSuchAlgorithmException::class)
        fun saved(path: String): Saved?
    }

    /**
     * json is null when the saved bytes could not be parsed.
     */
    class Saved(val savedAt: Long, val json: JsonElement?)

    suspend fun run(
        source: Source,
        parts: Set<Part> = ALL_PARTS,
        now: () -> Long = System::currentTimeMillis,
    ): Result = coroutineScope {
        /**
         * Async children can run on several threads under the IO dispatcher, so the list is
         * synchronized and the counter atomic.
         */
        val fetched = Collections.synchronizedList(mutableListOf<String>())
        val skipped = AtomicInteger(0)
        val semaphore = Semaphore(PARALLEL)

        // Round one: the lists. Their snapshots also name the devices, groups and
        // playlists.
        val listed = parts.filter { it.listPath != null }.map { part ->
            async {
                part to load(semaphore, this, now, skipped, fetched, source,
                    part.listPath!!, LIST_AGE)
            }
        }.awaitAll().toMap()

        /**
         * Null when the part was not requested or had neither a fetch nor a saved copy, so later
         * rounds get no ids from it.
         */
        fun snapshot(part: Part): JsonElement? = listed[part]

        val deviceIds = idsOf(snapshot(Part.DEVICES))
        val groupIds = idsOf(snapshot(Part.GROUPS))
        /**
         * Whole rows are kept, not ids, because round three needs each row's version.
         */
        val libraryRows = rowsOf(snapshot(Part.SHARED_PLAYLISTS))

        // Round two: per-device rows and per-group details, against what the lists
        // now know.
        class Job(val part: Part, val id: String, val path: String, val maxAge: Long)
        val pending = mutableListOf<Job>()
        for (id in deviceIds) {
            pending += Job(Part.DISPLAY_PLAYLISTS, id,
                "/mobile/tvs/$id/playlists", LIST_AGE)
            pending += Job(Part.DISPLAY_STATUS, id, "/mobile/tvs/$id/status", DETAIL_AGE)
            pending += Job(Part.SOURCE_SCHEDULE, id,
                "/mobile/tvs/$id/source-schedule", DETAIL_AGE)
        }
        for (id in groupIds) {
            pending += Job(Part.GROUP_DETAIL, id, "/mobile/groups/$id", DETAIL_AGE)
            pending += Job(Part.GROUP_PLAYLISTS, id, "/mobile/groups/$id/playlists", DETAIL_AGE)
        }
        /**
         * Jobs are built for every id, then narrowed to the requested parts.
         */
        val active = pending.filter { it.part in parts }
        val details = active.map { job ->
            async {
                load(semaphore, this, now, skipped, fetched, source,
                    job.path, job.maxAge)
            }
        }.awaitAll()

        // Round three: the detail behind what the lists reference — playlist detail
        // is also re-fetched when its version changed.
        val playlistPaths = mutableListOf<Pair<String, String?>>()
        /**
         * Playlist detail is found only through DISPLAY_PLAYLISTS answers, so with that part
         * absent no per-device playlist detail is loaded.
         */
        if (Part.PLAYLIST_DETAIL in parts) {
            active.forEachIndexed { index, job ->
                if (job.part == Part.DISPLAY_PLAYLISTS) {
                    // details[index] belongs to active[index] because awaitAll returns results in
                    // the order of the list it was given.
                    for (row in rowsOf(details[index])) {
                        val id = stringOf(row, "id") ?: continue
                        playlistPaths += "/mobile/tvs/${job.id}/playlists/$id" to versionOf(row)
                    }
                }
            }
        }
        if (Part.SHARED_PLAYLIST_DETAIL in parts) {
            for (row in libraryRows) {
                val id = stringOf(row, "id") ?: continue
                playlistPaths += "/mobile/playlists/$id" to versionOf(row)
            }
        }
        val playlists = playlistPaths.map { (path, version) ->
            async {
                load(semaphore, this, now, skipped, fetched, source, path,
                    PLAYLIST_AGE, changed = { json -> version != null && versionOf(unwrap(json)) != version })
            }
        }.awaitAll()

        val thumbnails = mutableListOf<String>()
        for (json in playlists) {
            for (row in rowsOf(json)) {
                stringOf(row, "thumbnailUrl")?.let { thumbnails.add(it) }
            }
        }
        /**
         * thumbnails.distinct() keeps the first occurrence of each URL in its original order.
         */
        Result(fetched.toList(), skipped.get(), thumbnails.distinct())
    }

    /**
     * Fetch-or-copy one part — and fetch anyway when the caller's [changed] says the
     * saved copy is outdated.
     */
    private suspend fun load(
        semaphore: Semaphore,
        scope: CoroutineScope,
        now: () -> Long,
        skipped: AtomicInteger,
        fetched: MutableList<String>,
        source: Source,
        path: String,
        maxAge: Long,
        changed: (JsonElement?) -> Boolean = { false },
    ): JsonElement? {
        // The one semaphore is shared by every round, so no more than PARALLEL (3) loads run at
        // once. The release in finally frees the slot on early return or throw.
        semaphore.acquire()
        try {
            // Any failure reading the saved copy counts as no copy, which leads to a fetch.
            val saved = runCatching { source.saved(path) }.getOrNull()
            // A copy counts as fresh only while it parses and is strictly younger than maxAge. With
            // LIST_AGE of 9 minutes, a copy 8 minutes old is kept, and one exactly 9 minutes old is
            // fetched.
            if (saved?.json != null && (now() - saved.savedAt) < maxAge && !changed(saved.json)) {
                skipped.incrementAndGet()
                return saved.json
            }
            val json = runCatching { source.get(path) }.getOrNull()
            return if (json != null) {
                fetched.add(path)
                json
            } else {
                // A failed fetch falls back to the saved copy however old it is. Only successful
                // fetches are recorded in fetched.
                saved?.json
            }
        } finally {
            semaphore.release()
        }
    }

    // --- Answer shapes ---------------------------------------------------------

    /** Unwrap the `data` envelope the routes answer with. */
    fun unwrap(json: JsonElement?): JsonElement? {
        if (json == null || json.isJsonNull) return null
        if (json.isJsonObject && json.asJsonObject.has("data")) return json.asJsonObject.get("data")
        return json
    }

    /** The rows of a list answer, wherever they sit — bare array, `items`, or under
     *  the enveloped `data`. Tolerant by design: an unknown shape yields no rows, not
     *  a crash. */
    internal fun rowsOf(json: JsonElement?): List<JsonObject> {
        val data = unwrap(json) ?: return emptyList()
        val array = when {
            data.isJsonArray -> data.asJsonArray
            data.isJsonObject && data.asJsonObject.get("items")?.isJsonArray == true ->
                data.asJsonObject.getAsJsonArray("items")
            else -> return emptyList()
        }
        return array.filter { it.isJsonObject }.map { it.asJsonObject }
    }

    internal fun idsOf(json: JsonElement?): List<String> = rowsOf(json).mapNotNull { stringOf(it, "id") }

    internal fun stringOf(row: JsonObject, name: String): String? =
        row.get(name)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

    /** The `version` a row carries, if any. Rows without one are re-fetched only when
     *  their copy expires. */
    internal fun versionOf(json: JsonElement?): String? {
        if (json == null || !json.isJsonObject) return null
        val v = json.asJsonObject.get("version") ?: return null
        // A numeric version 3 becomes "3". Versions are compared as strings, so "3" and "3.0"
        // differ.
        return if (v.isJsonPrimitive) v.asString else null
    }

    // --- The live source ---------------------------------------------------------

    /** Fetches under [baseUrl] with [client]; answers marked as saved copies count as
     *  failures. Saved copies come from [OfflineCache] for the current [token]. */
    fun okHttpSource(client: OkHttpClient, baseUrl: () -> String, token: () -> String) =
        object : Source {
            override suspend fun get(path: String): JsonElement? = withContext(Dispatchers.IO) {
                runCatching {
                    val request = okhttp3.Request.Builder()
                        .url(baseUrl().trimEnd('/') + path)
                        .get().build()
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful || response.header("X-GalveRex-Saved-Copy") != null) {
                            return@withContext null
                        }
                        response.body?.string()?.let { JsonParser.parseString(it) }
                    }
                }.getOrNull()
            }

            @Throws(NoSuchAlgorithmException::class)
            override fun saved(path: String): Saved? {
                val entry = OfflineCache.savedCopy(path, token()) ?: return null
                val json = runCatching {
                    // Unparseable bytes still give a Saved with json null, so savedAt is still
                    // kept.
                    JsonParser.parseString(String(entry.bytes, Charsets.UTF_8))
                }.getOrNull()
                return Saved(entry.savedAt, json)
            }
        }

    /** One pass over [parts], then a prefetch of the thumbnails its answers name. */
    suspend fun runForApp(context: Context, parts: Set<Part>) {
        withContext(Dispatchers.IO) {
            val result = run(
                source = okHttpSource(ApiClient.dataClient(), ApiClient::currentBaseUrl, ApiClient::currentToken),
                parts = parts,
            )
            // Runs only after every round has finished.
            ThumbnailStore.prefetch(context, result.thumbnailUrls)
        }
    }
}
