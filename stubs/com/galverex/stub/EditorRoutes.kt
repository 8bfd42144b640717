// Part of the stand-in for the signage server (not the real one): see StubServer.kt.
package com.galverex.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import javax.imageio.ImageIO

/**
 * The playlist editor: uploads into a playlist (kept in "playlistMedia", the bytes served back),
 * the items a save sets, the playlist transition, and sending a playlist to a display. Playlists
 * live in the "playlists" table (PlaylistDetailDto-shaped, with "items" and an optional
 * "deviceId"), shared with PlaylistRoutes.
 */
fun StubServer.editorRoutes() {
    // Also served by PlaylistRoutes (registered first, so theirs answers when both exist).
    route("GET", "mobile/tvs/{deviceId}/playlists/{playlistId}") { call -> playlistOf(call) }
    route("GET", "mobile/playlists/{playlistId}") { call -> playlistOf(call) }

    route("POST", "mobile/tvs/{deviceId}/playlists/{playlistId}/media/upload") { call -> upload(call) }
    route("POST", "mobile/playlists/{playlistId}/media/upload") { call -> upload(call) }

    route("PUT", "mobile/tvs/{deviceId}/playlists/{playlistId}/items") { call -> setItems(call) }
    route("PUT", "mobile/playlists/{playlistId}/items") { call -> setItems(call) }

    route("PUT", "mobile/tvs/{deviceId}/playlists/{playlistId}/transition") { call ->
        val playlist = playlistOf(call)
        val type = call.body.str("type") ?: fail(400, "Transition type is required")
        playlist.add("transition", JsonObject().apply {
            addProperty("type", type)
            addProperty("durationSeconds", if (type == "none") 0f else call.body.get("durationSeconds")?.asFloat ?: 0.5f)
        })
        mapOf("playlistId" to playlist.str("id"), "transition" to playlist.get("transition"))
    }

    // Also served by PlaylistRoutes (registered first, so theirs answers when both exist): the
    // display runs the playlist.
    route("POST", "mobile/tvs/{deviceId}/playlists/{playlistId}/send") { call ->
        val device = find("devices", call.param("deviceId"))
        if (device.get("activated")?.asBoolean != true) fail(403, "This display is not activated")
        val playlist = playlistOf(call)
        for (field in listOf("runningPlaylist", "chosenPlaylist")) {
            device.addProperty(field + "Id", playlist.str("id"))
            device.addProperty(field + "Name", playlist.str("name"))
        }
        val online = device.get("isOnline")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
        mapOf(
            "deviceId" to device.str("id"),
            "playlistId" to playlist.str("id"),
            "mediaCount" to playlist.getAsJsonArray("items").size(),
            "message" to if (online) "Playing now" else "Plays when the display is back online",
        )
    }
}

/** The playlist of the path; a display's path reaches its own playlists and the shared ones. */
private fun StubServer.playlistOf(call: Call): JsonObject {
    val playlist = find("playlists", call.param("playlistId"))
    val owner = playlist.str("deviceId")
    if (owner != null && call.params["deviceId"].let { it != null && it != owner }) fail(404, "Not found")
    if (!playlist.has("items")) playlist.add("items", JsonArray())
    return playlist
}

/** Multipart file, name, type and optional folderLabel: the bytes are kept and a MediaDto answered. */
private fun StubServer.upload(call: Call): JsonObject {
    val playlist = playlistOf(call)
    val file = call.parts["file"] ?: fail(400, "No file")
    val type = call.parts["type"]?.text ?: if (file.contentType.startsWith("video/")) "video" else "image"
    val media = JsonObject().apply {
        addProperty("id", newId("m"))
        addProperty("playlistId", playlist.str("id"))
        addProperty("name", call.parts["name"]?.text ?: file.fileName ?: "media")
        addProperty("type", type)
        addProperty("status", "ready")
        addProperty("mimeType", file.contentType)
        addProperty("fileSize", file.bytes.size.toLong())
        addProperty("folderLabel", call.parts["folderLabel"]?.text)
        addProperty("playbackUrl", keepFile(file.bytes, file.contentType))
        // An image is its own thumbnail; a video gets a plain frame.
        addProperty("thumbnailUrl", if (type == "video") keepFile(videoFrame(), "image/png") else keepFile(file.bytes, file.contentType))
    }
    table("playlistMedia").add(media)
    return media
}

/** Sets the playlist's items from mediaIds (order) and items (settings), as a save sends them. */
private fun StubServer.setItems(call: Call): JsonObject {
    val playlist = playlistOf(call)
    val settings = call.body.getAsJsonArray("items")?.map { it.asJsonObject }.orEmpty()
    val items = JsonArray()
    call.body.getAsJsonArray("mediaIds")?.forEachIndexed { index, id ->
        val media = find("playlistMedia", id.asString)
        val set = settings.firstOrNull { it.str("mediaId") == id.asString } ?: JsonObject()
        val video = media.str("type") == "video"
        items.add(JsonObject().apply {
            addProperty("id", newId("i"))
            addProperty("mediaId", media.str("id"))
            addProperty("sortOrder", index)
            add("durationSeconds", if (video) null else set.get("durationSeconds"))
            addProperty("muted", set.get("muted")?.takeIf { !it.isJsonNull }?.asBoolean ?: false)
            addProperty("fitToScreen", set.get("fitToScreen")?.takeIf { !it.isJsonNull }?.asBoolean ?: false)
            add("transition", set.get("transition"))
            addProperty("mediaName", media.str("name"))
            addProperty("mediaType", media.str("type"))
            addProperty("mediaStatus", media.str("status"))
            addProperty("thumbnailUrl", media.str("thumbnailUrl"))
            addProperty("mimeType", media.str("mimeType"))
            addProperty("animated", media.str("mimeType") == "image/gif")
            addProperty("playbackUrl", media.str("playbackUrl"))
            addProperty("folderLabel", media.str("folderLabel"))
        })
    }
    call.body.get("transition")?.takeIf { it.isJsonObject }?.let { playlist.add("transition", it) }
    playlist.add("items", items)
    playlist.addProperty("version", (playlist.get("version")?.asInt ?: 0) + 1)
    playlist.addProperty("updatedAt", Instant.now().toString())
    val labels = items.map { it.asJsonObject.str("folderLabel") }
    return JsonObject().apply {
        addProperty("id", playlist.str("id"))
        addProperty("name", playlist.str("name"))
        addProperty("status", playlist.str("status") ?: "ready")
        addProperty("version", playlist.get("version").asInt)
        addProperty("loop", playlist.get("loop")?.asBoolean ?: true)
        addProperty("itemCount", items.size())
        addProperty("fileCount", labels.count { it == null })
        addProperty("folderCount", labels.filterNotNull().distinct().size)
        addProperty("shared", playlist.str("deviceId") == null)
    }
}

/** A plain grey PNG standing for a video's first frame. */
private fun videoFrame(): ByteArray {
    val image = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { color = Color.GRAY; fillRect(0, 0, 160, 90); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
