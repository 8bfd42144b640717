// Part of the stand-in for the signage server (not the real one): see StubServer.kt.
package com.galverex.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.imageio.ImageIO

/**
 * Instant messages, widgets and notifications, from the "messages", "widgets", "widgetImages" and
 * "notifications" tables and the option lists of stubs/data/messages.json. Targets resolve against
 * the "devices" table and the "groups" table (a group's members are its "deviceIds" when it has
 * them).
 */
fun StubServer.messageRoutes() {
    route("GET", "mobile/messages") {
        mapOf("messages" to table("messages").map { messageDto(it.asJsonObject) }.reversed(), "options" to db.get("messageOptions"))
    }

    route("POST", "mobile/messages") { call ->
        val b = call.body
        val text = b.str("text").orEmpty().trim()
        val options = db.getAsJsonObject("messageOptions")
        if (text.isEmpty()) fail(400, "Write a message first")
        if (text.length > options.get("maxLength").asInt) fail(400, "The message is too long")
        val minutes = b.get("durationMinutes")?.takeIf { !it.isJsonNull }?.asInt ?: options.get("defaultDurationMinutes").asInt
        val m = JsonObject()
        m.addProperty("id", newId("m"))
        m.addProperty("text", text)
        m.addProperty("style", if (b.str("style") == "fullscreen") "fullscreen" else "ticker")
        m.addProperty("emergency", b.get("emergency")?.takeIf { !it.isJsonNull }?.asBoolean ?: false)
        m.addProperty("textColor", b.str("textColor") ?: "#FFFFFF")
        m.addProperty("backgroundColor", b.str("backgroundColor") ?: "#111827")
        val now = Instant.now()
        m.addProperty("startsAt", iso(now))
        m.addProperty("endsAt", iso(now.plusSeconds(minutes * 60L)))
        m.add("stoppedAt", null)
        m.addProperty("createdByName", user(call.username)?.str("firstName"))
        m.addProperty("durationMinutes", minutes)
        m.addProperty("colourId", options.getAsJsonArray("colours").map { it.asJsonObject }.firstOrNull {
            it.str("textColor") == m.str("textColor") && it.str("backgroundColor") == m.str("backgroundColor")
        }?.str("id"))
        copyTargets(b, m)
        if (targetDevices(m).isEmpty()) fail(400, "Choose at least one display")
        table("messages").add(m)
        messageDto(m)
    }

    route("POST", "mobile/messages/{id}/stop") { call ->
        val m = find("messages", call.param("id"))
        if (m.str("stoppedAt") == null) m.addProperty("stoppedAt", iso(Instant.now()))
        messageDto(m)
    }

    route("GET", "mobile/widgets") {
        mapOf("widgets" to table("widgets").map { widgetDto(it.asJsonObject) }, "options" to db.get("widgetOptions"))
    }

    route("POST", "mobile/widgets") { call ->
        val options = db.getAsJsonObject("widgetOptions")
        if (table("widgets").size() >= options.get("maxWidgets").asInt) fail(400, "You have the most widgets allowed")
        val kind = call.body.str("kind") ?: fail(400, "Unknown widget kind")
        val w = JsonObject()
        w.addProperty("id", newId("w"))
        w.addProperty("kind", kind)
        w.addProperty("name", "")
        w.addProperty("position", "top-right")
        w.addProperty("size", "medium")
        w.addProperty("opacity", 100)
        w.addProperty("enabled", true)
        w.addProperty("readOnly", false)
        w.addProperty("createdByName", user(call.username)?.str("firstName"))
        if (kind == "clock") w.add("clock", options.get("defaultClock").deepCopy())
        val saved = applyWidget(call.body, w)
        table("widgets").add(saved)
        widgetDto(saved)
    }

    route("PUT", "mobile/widgets/{id}") { call ->
        val w = find("widgets", call.param("id"))
        if (w.get("readOnly")?.asBoolean == true) fail(403, "This widget is set up for you and can't be changed")
        val saved = applyWidget(call.body, w)
        table("widgets").set(table("widgets").indexOf(w), saved)
        widgetDto(saved)
    }

    route("DELETE", "mobile/widgets/{id}") { call ->
        val w = find("widgets", call.param("id"))
        if (w.get("readOnly")?.asBoolean == true) fail(403, "This widget is set up for you and can't be changed")
        table("widgets").remove(w)
        mapOf("deleted" to true)
    }

    route("POST", "mobile/widgets/images") { call ->
        val part = call.parts["file"] ?: fail(400, "No file")
        if (part.bytes.size > db.getAsJsonObject("widgetOptions").get("imageMaxBytes").asLong) fail(413, "The picture is too large")
        val image = runCatching { ImageIO.read(ByteArrayInputStream(part.bytes)) }.getOrNull()
        val key = newId("wimg")
        val url = keepFile(part.bytes, part.contentType)
        table("widgetImages").add(JsonObject().apply { addProperty("id", key); addProperty("url", url) })
        mapOf("imageKey" to key, "width" to (image?.width ?: 0), "height" to (image?.height ?: 0), "previewUrl" to url)
    }

    route("GET", "mobile/notifications") {
        val items = table("notifications").map { it.asJsonObject }.sortedByDescending { it.str("createdAt") }
        mapOf("unreadCount" to items.count { it.get("read")?.asBoolean != true }, "items" to items)
    }

    route("PUT", "mobile/notifications/{id}/read") { call ->
        find("notifications", call.param("id")).addProperty("read", true)
        mapOf("id" to call.param("id"), "status" to "read")
    }
}

/** An instant in the server's form, e.g. 2026-12-16T09:00:00.000Z. */
private fun iso(t: Instant): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date.from(t))

/** Copies allDisplays / groupIds / deviceIds of [from] that are present to [to]. */
private fun copyTargets(from: JsonObject, to: JsonObject) {
    val all = from.get("allDisplays")?.takeIf { !it.isJsonNull }?.asBoolean
    val groups = from.get("groupIds")?.takeIf { it.isJsonArray }
    val devices = from.get("deviceIds")?.takeIf { it.isJsonArray }
    if (all == null && groups == null && devices == null) {
        if (!to.has("allDisplays")) to.addProperty("allDisplays", true)
        return
    }
    to.addProperty("allDisplays", all ?: false)
    to.add("groupIds", groups?.deepCopy() ?: JsonArray())
    to.add("deviceIds", devices?.deepCopy() ?: JsonArray())
}

private fun JsonObject.ids(name: String): List<String> =
    get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()

/** The activated displays the targets of [o] reach. */
private fun StubServer.targetDevices(o: JsonObject): List<JsonObject> {
    val devices = table("devices").map { it.asJsonObject }.filter { it.get("activated")?.asBoolean == true }
    if (o.get("allDisplays")?.asBoolean == true) return devices
    val groupMembers = table("groups").map { it.asJsonObject }.filter { it.str("id") in o.ids("groupIds") }
        .flatMap { it.ids("deviceIds") }
    val ids = o.ids("deviceIds") + groupMembers
    return devices.filter { it.str("id") in ids }
}

/** "All displays", the groups' names, or the displays' names. */
private fun StubServer.targetLabel(o: JsonObject): String {
    if (o.get("allDisplays")?.asBoolean == true) return "All displays"
    val groups = table("groups").map { it.asJsonObject }.filter { it.str("id") in o.ids("groupIds") }
    if (groups.isNotEmpty()) return groups.joinToString(", ") { it.str("name").orEmpty() }
    return targetDevices(o).joinToString(", ") { it.str("name").orEmpty() }
}

/** The display count of [o]'s targets; a group without a member list counts its deviceCount. */
private fun StubServer.targetCount(o: JsonObject): Int {
    val listed = targetDevices(o).size
    val unlisted = table("groups").map { it.asJsonObject }
        .filter { it.str("id") in o.ids("groupIds") && !it.has("deviceIds") }
        .sumOf { it.get("deviceCount")?.asInt ?: 0 }
    return listed + unlisted
}

private fun StubServer.messageDto(m: JsonObject): JsonElement {
    val out = m.deepCopy()
    val active = m.str("stoppedAt") == null && Instant.parse(m.str("endsAt")).isAfter(Instant.now())
    out.addProperty("active", active)
    out.addProperty("deviceCount", targetCount(m))
    out.add("deviceNames", JsonArray().apply { targetDevices(m).forEach { add(it.str("name")) } })
    val targets = JsonObject().apply {
        addProperty("allDisplays", m.get("allDisplays")?.asBoolean ?: false)
        add("groupIds", m.get("groupIds")?.deepCopy() ?: JsonArray())
        add("deviceIds", m.get("deviceIds")?.deepCopy() ?: JsonArray())
        addProperty("label", targetLabel(m))
    }
    out.add("reuse", JsonObject().apply {
        addProperty("durationMinutes", m.get("durationMinutes")?.asInt)
        addProperty("colourId", m.str("colourId"))
        add("targets", targets)
    })
    return out
}

/** A copy of the widget [widget] with the fields of [b] that are present and not null. */
private fun StubServer.applyWidget(b: JsonObject, widget: JsonObject): JsonObject {
    val w = widget.deepCopy()
    val kinds = db.getAsJsonObject("widgetOptions").getAsJsonArray("kinds").map { it.asJsonObject.str("id") }
    if (b.str("kind") != null && b.str("kind") !in kinds) fail(400, "Unknown widget kind")
    for (name in listOf("kind", "name", "position", "size", "opacity", "clock", "enabled")) {
        b.get(name)?.takeIf { !it.isJsonNull }?.let { w.add(name, it.deepCopy()) }
    }
    b.str("imageKey")?.let { key ->
        val image = table("widgetImages").map { it.asJsonObject }.firstOrNull { it.str("id") == key }
            ?: fail(400, "Upload the picture again")
        w.addProperty("imageKey", key)
        w.addProperty("imageUrl", image.str("url"))
    }
    copyTargets(b, w)
    if (w.str("kind") != "clock" && w.str("imageKey") == null) fail(400, "Choose a picture")
    return w
}

private fun StubServer.widgetDto(w: JsonObject): JsonElement {
    val out = w.deepCopy()
    out.addProperty("deviceCount", targetCount(w))
    out.add("deviceNames", JsonArray().apply { if (w.get("allDisplays")?.asBoolean != true) targetDevices(w).forEach { add(it.str("name")) } })
    return out
}
