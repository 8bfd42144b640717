// Part of the stand-in for the signage server (not the real one): see StubServer.kt.
package com.galverex.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant

/**
 * Playlists, kept in the "playlists" table (seeded from stubs/data/playlists.json). Each playlist
 * is stored shaped like PlaylistDetailDto (id, name, status, version, loop, transition, items) plus
 * "deviceId" (null for a shared playlist, which every display may run) and "updatedAt". Shared
 * paths: mobile/playlists...; a display's paths: mobile/tvs/{id}/playlists..., which list the
 * display's own playlists and the shared ones. Sending a playlist makes the display run it.
 */
fun StubServer.playlistRoutes() {
    route("GET", "mobile/playlists") { table("playlists").map { it.asJsonObject }.filter { it.isShared }.map { summary(it) } }
    route("GET", "mobile/playlists/{id}") { call -> detail(sharedPlaylist(call.param("id"))) }
    route("POST", "mobile/playlists") { call -> summary(newPlaylist(call.body.str("name"), null)) }
    route("PUT", "mobile/playlists/{id}") { call -> summary(rename(sharedPlaylist(call.param("id")), call.body.str("name"))) }
    route("DELETE", "mobile/playlists/{id}") { call -> remove(sharedPlaylist(call.param("id"))) }

    route("GET", "mobile/tvs/{deviceId}/playlists") { call ->
        val device = activatedDevice(call.param("deviceId"))
        table("playlists").map { it.asJsonObject }
            .filter { it.isShared || it.str("deviceId") == device.str("id") }
            .map { summary(it, device) }
    }
    route("GET", "mobile/tvs/{deviceId}/playlists/{id}") { call ->
        detail(displayPlaylist(call.param("deviceId"), call.param("id")))
    }
    route("POST", "mobile/tvs/{deviceId}/playlists") { call ->
        val device = activatedDevice(call.param("deviceId"))
        summary(newPlaylist(call.body.str("name"), device.str("id")), device)
    }
    route("PUT", "mobile/tvs/{deviceId}/playlists/{id}") { call ->
        summary(rename(displayPlaylist(call.param("deviceId"), call.param("id")), call.body.str("name")))
    }
    route("DELETE", "mobile/tvs/{deviceId}/playlists/{id}") { call ->
        remove(displayPlaylist(call.param("deviceId"), call.param("id")))
    }
    route("POST", "mobile/tvs/{deviceId}/playlists/{id}/send") { call ->
        val device = activatedDevice(call.param("deviceId"))
        // Any playlist of the account may be sent to any of its activated displays.
        val playlist = find("playlists", call.param("id"))
        device.addProperty("runningPlaylistId", playlist.str("id"))
        device.addProperty("runningPlaylistName", playlist.str("name"))
        device.addProperty("chosenPlaylistId", playlist.str("id"))
        device.addProperty("chosenPlaylistName", playlist.str("name"))
        val online = device.get("isOnline")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
        mapOf(
            "deviceId" to device.str("id"),
            "playlistId" to playlist.str("id"),
            "mediaCount" to playlist.items.size(),
            "message" to if (online) "Playing now" else "Plays when the display is back online",
        )
    }
}

private val JsonObject.isShared: Boolean get() = str("deviceId") == null

private val JsonObject.items: JsonArray
    get() = getAsJsonArray("items") ?: JsonArray().also { add("items", it) }

/** A display of the account that may hold content: unknown is a 404, not activated a 403. */
fun StubServer.activatedDevice(id: String): JsonObject {
    val device = find("devices", id)
    if (device.get("activated")?.asBoolean != true) fail(403, "This display is not activated")
    return device
}

/** A shared playlist by id, or a 404. */
fun StubServer.sharedPlaylist(id: String): JsonObject =
    find("playlists", id).takeIf { it.isShared } ?: fail(404, "Playlist not found")

/** A playlist a display may use (its own or a shared one), or a 404. */
fun StubServer.displayPlaylist(deviceId: String, id: String): JsonObject {
    val device = activatedDevice(deviceId)
    val playlist = find("playlists", id)
    if (!playlist.isShared && playlist.str("deviceId") != device.str("id")) fail(404, "Playlist not found")
    return playlist
}

private fun StubServer.newPlaylist(name: String?, deviceId: String?): JsonObject {
    val playlist = JsonObject()
    playlist.addProperty("id", newId("pl"))
    playlist.addProperty("name", validName(name))
    playlist.addProperty("status", "draft")
    playlist.addProperty("version", 1)
    playlist.addProperty("loop", true)
    playlist.addProperty("deviceId", deviceId)
    playlist.addProperty("updatedAt", Instant.now().toString())
    playlist.add("transition", JsonObject().apply { addProperty("type", "none"); addProperty("durationSeconds", 0) })
    playlist.add("items", JsonArray())
    table("playlists").add(playlist)
    return playlist
}

private fun rename(playlist: JsonObject, name: String?): JsonObject {
    playlist.addProperty("name", validName(name))
    playlist.addProperty("version", (playlist.get("version")?.asInt ?: 0) + 1)
    playlist.addProperty("updatedAt", Instant.now().toString())
    return playlist
}

private fun validName(name: String?): String = name?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "Enter a playlist name")

/** Deletes the playlist; displays that ran it no longer do. */
private fun StubServer.remove(playlist: JsonObject): Map<String, String> {
    val id = playlist.str("id")!!
    table("playlists").remove(playlist)
    table("devices").map { it.asJsonObject }.forEach { device ->
        for (field in listOf("runningPlaylist", "chosenPlaylist")) {
            if (device.str(field + "Id") == id) {
                device.add(field + "Id", null)
                device.add(field + "Name", null)
            }
        }
    }
    return mapOf("id" to id, "message" to "Playlist deleted")
}

/**
 * The PlaylistSummaryDto of a stored playlist. Its counts come from its items; it is playing when
 * [device] (or, without one, any display) runs it.
 */
fun StubServer.summary(playlist: JsonObject, device: JsonObject? = null): JsonObject {
    val id = playlist.str("id")
    val items = playlist.items.map { it.asJsonObject }
    val playing = (device?.let { listOf(it) } ?: table("devices").map { it.asJsonObject })
        .any { (it.str("chosenPlaylistId") ?: it.str("runningPlaylistId")) == id }
    return JsonObject().apply {
        addProperty("id", id)
        addProperty("name", playlist.str("name"))
        addProperty("status", playlist.str("status"))
        addProperty("version", playlist.get("version")?.asInt ?: 1)
        addProperty("loop", playlist.get("loop")?.asBoolean ?: true)
        addProperty("itemCount", items.size)
        addProperty("fileCount", items.size)
        addProperty("folderCount", items.mapNotNull { it.str("folderLabel") }.distinct().size)
        addProperty("isPlaying", playing)
        addProperty("shared", playlist.isShared)
        addProperty("updatedAt", playlist.str("updatedAt"))
    }
}

/** The PlaylistDetailDto of a stored playlist: the stored object itself. */
private fun detail(playlist: JsonObject): JsonObject = playlist
