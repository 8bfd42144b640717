// Part of the stand-in for the signage server (not the real one): see StubServer.kt.
package com.galverex.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * Schedules (stubs/data/schedules.json): special schedules ("specialSchedules"), power schedules
 * ("powerSchedules", with the "powerScheduleOptions" the form reads) and each display's source
 * schedule ("sourceSchedules", over the display inputs of "sourceInputs", at most
 * "sourceScheduleOptions".maxSlots slots). Playlists and groups are read from the "playlists" and
 * "groups" tables of their own routes.
 */
fun StubServer.scheduleRoutes() {
    route("GET", "mobile/schedules") { table("specialSchedules").map { specialView(it.asJsonObject) } }
    route("POST", "mobile/schedules") { call ->
        val s = JsonObject().apply { addProperty("id", newId("ss")) }
        fillSpecial(s, call.body)
        table("specialSchedules").add(s)
        specialView(s)
    }
    // The update is a whole body: what it leaves out is cleared.
    route("PUT", "mobile/schedules/{id}") { call ->
        val s = find("specialSchedules", call.param("id"))
        fillSpecial(s, call.body)
        specialView(s)
    }
    route("DELETE", "mobile/schedules/{id}") { call ->
        table("specialSchedules").remove(find("specialSchedules", call.param("id")))
        mapOf("id" to call.param("id"))
    }

    route("GET", "mobile/power-schedules") {
        mapOf(
            "schedules" to table("powerSchedules").map { powerView(it.asJsonObject) },
            "options" to db.get("powerScheduleOptions"),
        )
    }
    route("POST", "mobile/power-schedules") { call ->
        val s = JsonObject().apply {
            addProperty("id", newId("ps"))
            addProperty("name", "Power schedule")
            add("week", JsonArray())
            add("closedDates", JsonArray())
            addProperty("offMode", "standby")
            addProperty("enabled", true)
            addProperty("allDisplays", true)
            add("groupIds", JsonArray())
            add("deviceIds", JsonArray())
        }
        patchPower(s, call.body)
        table("powerSchedules").add(s)
        powerView(s)
    }
    // Every field is optional: only those sent change (a switch sends `enabled` alone).
    route("PUT", "mobile/power-schedules/{id}") { call ->
        val s = find("powerSchedules", call.param("id"))
        patchPower(s, call.body)
        powerView(s)
    }
    route("DELETE", "mobile/power-schedules/{id}") { call ->
        table("powerSchedules").remove(find("powerSchedules", call.param("id")))
        mapOf("id" to call.param("id"))
    }
    // Full ON: every day on all day (on == off), no closing dates.
    route("POST", "mobile/power-schedules/{id}/reset") { call ->
        val s = find("powerSchedules", call.param("id"))
        s.add("week", JsonArray().apply {
            repeat(7) { add(JsonObject().apply { addProperty("on", "00:00"); addProperty("off", "00:00") }) }
        })
        s.add("closedDates", JsonArray())
        powerView(s)
    }

    route("GET", "mobile/tvs/{id}/source-schedule") { call -> sourceView(call.param("id")) }
    route("PUT", "mobile/tvs/{id}/source-schedule") { call ->
        val id = call.param("id")
        val view = sourceView(id)
        val inputIds = view.getAsJsonArray("inputs").map { it.asJsonObject.str("id") }
        val slots = call.body.getAsJsonArray("slots") ?: fail(400, "Slots are required")
        if (slots.size() > view.get("maxSlots").asInt) fail(400, "Too many time slots")
        val kept = JsonArray()
        for (slot in slots.map { it.asJsonObject }) {
            if (slot.str("inputId") !in inputIds) fail(400, "Unknown input")
            if ((slot.getAsJsonArray("days")?.size() ?: 0) == 0) fail(400, "Pick at least one day")
            kept.add(JsonObject().apply {
                listOf("inputId", "days", "start", "end", "name").forEach { k -> slot.get(k)?.let { add(k, it) } }
            })
        }
        val s = sourceSchedule(id) ?: JsonObject().apply {
            addProperty("id", newId("src"))
            addProperty("deviceId", id)
            table("sourceSchedules").add(this)
        }
        s.addProperty("enabled", call.body.get("enabled")?.takeIf { !it.isJsonNull }?.asBoolean ?: true)
        s.add("slots", kept)
        s.addProperty("createdByName", user(call.username)?.str("firstName") ?: call.username)
        s.addProperty("updatedAt", Instant.now().toString())
        sourceView(id)
    }
    route("DELETE", "mobile/tvs/{id}/source-schedule") { call ->
        val id = call.param("id")
        sourceSchedule(id)?.let { table("sourceSchedules").remove(it) }
        sourceView(id)
    }
    // A blank or missing name gives the input back its own label.
    route("PUT", "mobile/tvs/{id}/source-schedule/input-name") { call ->
        val id = call.param("id")
        val input = table("sourceInputs").map { it.asJsonObject }
            .firstOrNull { it.str("deviceId") == id && it.str("id") == call.body.str("inputId") } ?: fail(404, "Input not found")
        val name = call.body.str("name")?.trim()?.take(30)
        if (name.isNullOrEmpty()) input.remove("name") else input.addProperty("name", name)
        sourceView(id)
    }
    // Switch now (no screen calls it): the display shows that input until a slot says otherwise.
    route("POST", "mobile/tvs/{id}/source-input") { call ->
        val id = call.param("id")
        val inputId = call.body.str("inputId") ?: fail(400, "inputId is required")
        if (inputId != "app" && sourceView(id).getAsJsonArray("inputs").none { it.asJsonObject.str("id") == inputId }) {
            fail(404, "Input not found")
        }
        device(id).addProperty("currentSourceInputId", inputId)
        mapOf("deviceId" to id, "inputId" to inputId)
    }
}

private fun StubServer.device(id: String?): JsonObject =
    table("devices").map { it.asJsonObject }.firstOrNull { it.str("id") == id } ?: fail(404, "Display not found")

private fun JsonObject.list(name: String): JsonArray = get(name)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

private fun StubServer.fillSpecial(s: JsonObject, body: JsonObject) {
    val device = device(body.str("deviceId"))
    if (device.get("activated")?.asBoolean != true) fail(400, "This display is not activated")
    val playlist = table("playlists").map { it.asJsonObject }.firstOrNull { it.str("id") == body.str("playlistId") }
        ?: fail(400, "Pick a playlist")
    s.addProperty("deviceId", device.str("id"))
    s.addProperty("playlistId", playlist.str("id"))
    s.addProperty("name", body.str("name")?.takeIf { it.isNotBlank() } ?: playlist.str("name"))
    for (k in listOf("startTime", "endTime", "startDate", "endDate")) s.add(k, body.get(k) ?: JsonNull.INSTANCE)
    s.addProperty("fullDay", body.get("fullDay")?.takeIf { !it.isJsonNull }?.asBoolean ?: false)
    for (k in listOf("timeWindows", "daysOfWeek", "weeksOfMonth", "monthsOfYear")) s.add(k, body.list(k))
    s.addProperty("updatedAt", Instant.now().toString())
}

private fun StubServer.specialView(s: JsonObject): JsonObject = s.deepCopy().apply {
    addProperty("deviceName", table("devices").map { it.asJsonObject }.firstOrNull { it.str("id") == s.str("deviceId") }?.str("name"))
    addProperty("playlistName", table("playlists").map { it.asJsonObject }.firstOrNull { it.str("id") == s.str("playlistId") }?.str("name"))
    addProperty("isActive", true)
    addProperty("isCurrent", false)
}

private fun StubServer.patchPower(s: JsonObject, body: JsonObject) {
    for (k in listOf("name", "week", "closedDates", "offMode", "enabled", "allDisplays", "groupIds", "deviceIds")) {
        val v: JsonElement = body.get(k)?.takeIf { !it.isJsonNull } ?: continue
        s.add(k, v)
    }
    if (s.str("name").isNullOrBlank()) s.addProperty("name", "Power schedule")
    val week = s.list("week")
    if (week.size() != 7 || week.all { it.isJsonNull }) fail(400, "Open the displays at least one day a week")
    for (id in s.list("deviceIds")) device(id.asString)
}

/** The schedule with the displays it covers: all activated ones, or its groups' members and its own. */
private fun StubServer.powerView(s: JsonObject): JsonObject = s.deepCopy().apply {
    val devices = table("devices").map { it.asJsonObject }.filter { it.get("activated")?.asBoolean == true }
    val wanted = if (s.get("allDisplays")?.asBoolean != false) devices.mapNotNull { it.str("id") }.toSet() else {
        val groups = s.list("groupIds").map { it.asString }.toSet()
        table("groups").map { it.asJsonObject }.filter { it.str("id") in groups }
            .flatMap { g -> g.list("deviceIds").map { it.asString } }.toSet() + s.list("deviceIds").map { it.asString }
    }
    val covered = devices.filter { it.str("id") in wanted }
    add("deviceIds", JsonArray().apply { covered.forEach { add(it.str("id")) } })
    addProperty("deviceCount", covered.size)
    add("deviceNames", JsonArray().apply { covered.forEach { add(it.str("name")) } })
    addProperty("offNow", false)
    add("onAt", JsonNull.INSTANCE)
    addProperty("readOnly", false)
}

private fun StubServer.sourceSchedule(deviceId: String): JsonObject? =
    table("sourceSchedules").map { it.asJsonObject }.firstOrNull { it.str("deviceId") == deviceId }

/**
 * What the source screen reads: the display's inputs (a renamed one keeps its own label as
 * defaultLabel), its schedule, and what it shows now: the input of the slot that covers this
 * moment while the schedule is followed, else the player ("app").
 */
private fun StubServer.sourceView(deviceId: String): JsonObject {
    val device = device(deviceId)
    val inputs = table("sourceInputs").map { it.asJsonObject }.filter { it.str("deviceId") == deviceId }.map { i ->
        JsonObject().apply {
            addProperty("id", i.str("id"))
            addProperty("label", i.str("name") ?: i.str("label"))
            addProperty("type", i.str("type"))
            add("connected", i.get("connected"))
            addProperty("defaultLabel", if (i.has("name")) i.str("label") else null)
        }
    }
    val schedule = sourceSchedule(deviceId)?.deepCopy()
    schedule?.list("slots")?.forEach { slot ->
        val o = slot.asJsonObject
        o.addProperty("inputLabel", inputs.firstOrNull { it.str("id") == o.str("inputId") }?.str("label"))
    }
    val now = LocalDateTime.now()
    val hm = "%02d:%02d".format(now.hour, now.minute)
    val slot = schedule?.takeIf { it.get("enabled")?.asBoolean != false }?.list("slots")?.map { it.asJsonObject }?.firstOrNull { s ->
        now.dayOfWeek.value % 7 in s.list("days").map { it.asInt } && s.str("start")!! <= hm && hm < s.str("end")!!
    }
    return JsonObject().apply {
        addProperty("deviceId", deviceId)
        addProperty("deviceName", device.str("name"))
        add("inputs", JsonArray().apply { inputs.forEach { add(it) } })
        addProperty("currentSourceInputId", slot?.str("inputId") ?: device.str("currentSourceInputId") ?: "app")
        addProperty("maxSlots", db.getAsJsonObject("sourceScheduleOptions")?.get("maxSlots")?.asInt ?: 20)
        add("schedule", schedule ?: JsonNull.INSTANCE)
        add("now", JsonObject().apply {
            addProperty("inputId", slot?.str("inputId") ?: device.str("currentSourceInputId") ?: "app")
            addProperty("label", slot?.str("inputLabel"))
            addProperty("until", slot?.let {
                LocalDate.now().atTime(LocalTime.parse(it.str("end"))).atZone(ZoneId.systemDefault()).toInstant().toString()
            })
        })
    }
}
