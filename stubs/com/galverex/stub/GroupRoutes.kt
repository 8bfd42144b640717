// Part of the stand-in for the signage server (not the real one): see StubServer.kt.
package com.galverex.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant

/**
 * Groups of displays ("groups" of stubs/data/groups.json, members by id in "deviceIds"). The
 * playlists a group can be sent are the playlists with items of its member displays: the
 * "groupPlaylists" seed, and the "playlists" table when it holds playlists with a "deviceId".
 * Sending one makes it the chosen playlist of each activated member in "devices".
 */
fun StubServer.groupRoutes() {
    route("GET", "mobile/groups") { table("groups").map { summary(it.asJsonObject) } }

    route("POST", "mobile/groups") { call ->
        val name = call.body.str("name")?.trim().orEmpty()
        if (name.isEmpty()) fail(400, "Group name is required")
        val group = JsonObject().apply {
            addProperty("id", newId("g"))
            addProperty("name", name)
            add("deviceIds", JsonArray())
            addProperty("updatedAt", Instant.now().toString())
        }
        table("groups").add(group)
        summary(group)
    }

    route("GET", "mobile/groups/{id}") { call -> detail(find("groups", call.param("id"))) }

    route("PUT", "mobile/groups/{id}") { call ->
        val group = find("groups", call.param("id"))
        call.body.str("name")?.let { name ->
            if (name.isBlank()) fail(400, "Group name is required")
            group.addProperty("name", name.trim())
        }
        call.body.get("deviceIds")?.takeIf { it.isJsonArray }?.asJsonArray?.let { ids ->
            ids.forEach { find("devices", it.asString) }
            group.add("deviceIds", JsonArray().apply { ids.map { it.asString }.distinct().forEach { add(it) } })
        }
        group.addProperty("updatedAt", Instant.now().toString())
        detail(group)
    }

    route("DELETE", "mobile/groups/{id}") { call ->
        val group = find("groups", call.param("id"))
        table("groups").remove(group)
        mapOf("message" to "Group deleted")
    }

    route("GET", "mobile/groups/{id}/playlists") { call -> playlistOptions(find("groups", call.param("id"))) }

    route("POST", "mobile/groups/{id}/send") { call ->
        val group = find("groups", call.param("id"))
        val playlistId = call.body.str("playlistId") ?: fail(400, "playlistId is required")
        val option = playlistOptions(group).firstOrNull { it["playlistId"] == playlistId }
            ?: fail(404, "Playlist not found for this group")
        val results = members(group).map { device ->
            // A display without a licence gets no content.
            val ok = device.get("activated")?.asBoolean == true
            if (ok) {
                device.addProperty("chosenPlaylistId", playlistId)
                device.addProperty("chosenPlaylistName", option["playlistName"] as String)
            }
            mapOf(
                "deviceId" to device.str("id"), "deviceName" to device.str("name"), "success" to ok,
                "message" to if (ok) "Sent" else "Display is not activated",
            )
        }
        val sent = results.count { it["success"] == true }
        mapOf(
            "groupId" to group.str("id"), "playlistId" to playlistId, "sent" to sent, "total" to results.size,
            "message" to "Sent \"${option["playlistName"]}\" to $sent of ${results.size} displays",
            "results" to results,
        )
    }
}

private fun StubServer.members(group: JsonObject): List<JsonObject> {
    val ids = group.getAsJsonArray("deviceIds").map { it.asString }
    return table("devices").map { it.asJsonObject }.filter { it.str("id") in ids }
}

private fun StubServer.summary(group: JsonObject) = mapOf(
    "id" to group.str("id"), "name" to group.str("name"),
    "deviceCount" to members(group).size, "updatedAt" to group.str("updatedAt"),
)

private fun StubServer.detail(group: JsonObject) = mapOf(
    "id" to group.str("id"), "name" to group.str("name"), "devices" to members(group),
)

/** The playlists with items of the group's member displays. */
private fun StubServer.playlistOptions(group: JsonObject): List<Map<String, Any?>> {
    val devices = members(group).associateBy { it.str("id") }
    val seeded = table("groupPlaylists").map { it.asJsonObject }.map {
        listOf(it.str("deviceId"), it.str("playlistId"), it.str("playlistName"), it.get("itemCount")?.asInt ?: 0, it.str("spaceName"))
    }
    val kept = if (!db.has("playlists")) emptyList() else table("playlists").map { it.asJsonObject }
        .filter { it.str("deviceId") != null }
        .map {
            val count = it.get("itemCount")?.asInt ?: it.get("items")?.takeIf { i -> i.isJsonArray }?.asJsonArray?.size() ?: 0
            listOf(it.str("deviceId"), it.str("id"), it.str("name"), count, devices[it.str("deviceId")]?.str("spaceName"))
        }
    return (seeded + kept).filter { it[0] in devices && (it[3] as Int) > 0 }.map { (deviceId, id, name, count, space) ->
        mapOf(
            "deviceId" to deviceId, "deviceName" to devices[deviceId]?.str("name"), "playlistId" to id,
            "playlistName" to name, "itemCount" to count, "spaceName" to space,
        )
    }
}
