// Part of the stand-in for the signage server (not the real one): see StubServer.kt.
package com.galverex.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.URLEncoder
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

/**
 * Displays ("devices" of stubs/data/displays.json): the list, rename and orientation, screen power,
 * adding a display by its QR (the "pairingDisplays" waiting on their setup screen), activation
 * (choices, sign-in links, direct-payment requests), the subscription overview and storage.
 * Nothing here activates a display or marks a payment paid: links are only handed out, requests
 * stay open until a test changes the state.
 */
fun StubServer.displayRoutes() {
    route("GET", "mobile/devices") { table("devices") }

    route("PUT", "mobile/tvs/{id}") { call ->
        val device = find("devices", call.param("id"))
        call.body.str("name")?.let {
            if (it.isBlank()) fail(400, "Name is required")
            device.addProperty("name", it.trim())
        }
        call.body.str("orientation")?.let {
            if (it !in ORIENTATIONS.values) fail(400, "Unknown orientation")
            device.addProperty("orientation", it)
        }
        device
    }

    route("POST", "mobile/tvs/{id}/power-on") { call -> power(call.param("id"), true) }
    route("POST", "mobile/tvs/{id}/power-off") { call -> power(call.param("id"), false) }

    route("POST", "mobile/displays/scan") { call ->
        val waiting = pairing(call.body)
        val preview = waiting.deepCopy()
        addedWithPin(waiting.str("pin"))?.let { preview.add("alreadyAdded", JsonObject().apply { addProperty("deviceId", it.str("id")) }) }
        preview.remove("claim")
        preview
    }

    route("POST", "mobile/displays/add") { call ->
        val waiting = pairing(call.body)
        val partner = call.body.str("partnerCode")?.let { code ->
            table("partners").map { it.asJsonObject }.firstOrNull { it.str("code").equals(code, ignoreCase = true) }
                ?: fail(400, "Unknown partner code")
        }
        // Adding the same display again gives the display already added.
        val device = addedWithPin(waiting.str("pin")) ?: JsonObject().apply {
            addProperty("id", newId("d"))
            addProperty("name", call.body.str("name")?.takeIf { it.isNotBlank() } ?: waiting.str("suggestedName"))
            addProperty("status", "offline")
            add("lastHeartbeatAt", null)
            addProperty("activated", false)
            addProperty("isOnline", false)
            add("spaceName", null)
            add("fingerprintHash", null)
            addProperty("orientation", ORIENTATIONS[call.body.str("rotation")] ?: "landscape")
            addProperty("subscriptionStatus", "inactive")
            addProperty("subscriptionStatusLabel", "Not activated")
            addProperty("waitingForSetup", true)
            addProperty("pin", waiting.str("pin"))
            partner?.let { add("partner", it) }
            table("devices").add(this)
        }
        mapOf(
            "device" to mapOf("id" to device.str("id"), "name" to device.str("name"), "waitingForSetup" to true),
            "partner" to device.get("partner"),
        )
    }

    route("GET", "mobile/displays/{id}/activation") { call ->
        val device = find("devices", call.param("id"))
        val activated = device.get("activated")?.asBoolean == true
        // A display whose plan runs for more than 30 more days needs no new plan.
        val choices = if (activated && (daysLeft(device) ?: 0) > 30) JsonArray() else choices(device.str("id")!!)
        mapOf(
            "device" to mapOf(
                "id" to device.str("id"), "name" to device.str("name"), "status" to device.str("status"),
                "waitingForSetup" to (device.get("waitingForSetup")?.asBoolean ?: false),
            ),
            "planStatus" to (if (activated) "active" else "inactive"),
            "planStatusLabel" to (device.str("subscriptionStatusLabel") ?: "Not activated"),
            "choices" to choices,
            "openRequest" to device.get("activationRequest"),
            "partner" to device.get("partner"),
        )
    }

    route("POST", "mobile/displays/{id}/activation/request") { call ->
        val device = find("devices", call.param("id"))
        val choice = choice(device.str("id")!!, call.body.str("plan"), call.body.str("period"))
        val request = JsonObject().apply {
            addProperty("id", newId("ar"))
            addProperty("label", choice.str("label"))
            addProperty("price", choice.get("price").asInt)
            addProperty("status", "open")
        }
        // A new request replaces the open one; GalveRex activates the display once paid.
        device.add("activationRequest", request)
        request
    }

    route("POST", "mobile/displays/{id}/activation/request/cancel") { call ->
        val device = find("devices", call.param("id"))
        device.remove("activationRequest") ?: fail(404, "No open request")
        mapOf("cancelled" to true)
    }

    route("POST", "mobile/website/sign-in-link") { call ->
        val display = call.body.str("display")?.let { find("devices", it).str("id") }
        val plan = call.body.str("plan")
        if (display != null && plan != null) choice(display, plan, call.body.str("period"))
        val query = listOf("display" to display, "plan" to plan, "period" to call.body.str("period"), "token" to newId("link"))
            .filter { it.second != null }
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        val link = JsonObject().apply { addProperty("url", "$origin/website/sign-in?$query") }
        // Kept, so a test can tell which link was handed out.
        table("signInLinks").add(link)
        link
    }

    route("GET", "mobile/subscription") {
        mapOf(
            "locked" to (db.getAsJsonObject("subscription")?.get("locked")?.asBoolean ?: false),
            "devices" to table("devices").map { it.asJsonObject }.map { d ->
                val activated = d.get("activated")?.asBoolean == true
                val days = daysLeft(d)
                val ended = days != null && days < 0
                mapOf(
                    "id" to d.str("id"), "name" to d.str("name"),
                    "status" to (if (ended) "ended" else d.str("subscriptionStatus")),
                    "validUntil" to d.str("validUntil"),
                    "daysRemaining" to days?.coerceAtLeast(0),
                    "planLabel" to d.str("planLabel"),
                    "ended" to ended,
                    "canRenew" to (!activated || days == null || days <= 30),
                )
            },
        )
    }

    route("GET", "mobile/storage") { storageInfo() }

    route("POST", "mobile/storage/requests") { call ->
        val plans = db.getAsJsonObject("storage").getAsJsonObject("plans")
        val block = plans.get("blockGb").asInt
        val size = call.body.get("sizeGb")?.asInt ?: 0
        val months = call.body.get("months")?.asInt ?: 0
        if (size < block || size % block != 0 || size > plans.get("maxCustomGb").asInt) fail(400, "Choose a size in steps of $block GB")
        if (plans.getAsJsonArray("months").none { it.asInt == months }) fail(400, "Choose a number of months")
        val monthly = size / block * plans.get("pricePerBlock").asDouble
        val id = newId("sr")
        JsonObject().apply {
            addProperty("id", id)
            addProperty("sizeGb", size)
            addProperty("sizeLabel", if (size >= 1000 && size % 1000 == 0) "${size / 1000} TB" else "$size GB")
            addProperty("months", months)
            addProperty("monthlyPrice", monthly)
            addProperty("totalAmount", monthly * months)
            addProperty("status", "pending_payment")
            addProperty("upiLink", "upi://pay?pa=galverex@upi&pn=GalveRex&am=${(monthly * months).toLong()}&cu=INR&tn=$id")
            table("storageRequests").add(this)
        }
    }

    route("POST", "mobile/storage/requests/{id}/cancel") { call ->
        find("storageRequests", call.param("id")).apply { addProperty("status", "cancelled") }
    }

    // A reported cash or bank payment is kept for GalveRex to confirm; the request stays unpaid.
    route("POST", "mobile/storage/requests/{id}/payment") { call ->
        find("storageRequests", call.param("id")).apply {
            addProperty("paymentReported", true)
            call.body.str("reference")?.let { addProperty("paymentReference", it) }
        }
    }
}

/** Rotation sent by the add screen -> orientation of the display. */
private val ORIENTATIONS = mapOf(
    "normal" to "landscape", "left" to "portrait", "upsideDown" to "reverse_landscape", "right" to "reverse_portrait",
)

private fun StubServer.power(id: String, on: Boolean): Map<String, Any?> {
    val device = find("devices", id)
    if (device.str("powerControl").isNullOrBlank()) fail(409, "This display cannot switch its screen")
    device.addProperty("screenOn", on)
    return mapOf("screenOn" to on)
}

/** The display waiting on its setup screen whose QR gave this pin and claim. */
private fun StubServer.pairing(body: JsonObject): JsonObject =
    table("pairingDisplays").map { it.asJsonObject }
        .firstOrNull { it.str("pin") == body.str("pin") && it.str("claim") == body.str("claim") }
        ?: fail(404, "No display is waiting with this code. Open its setup screen and scan again.")

private fun StubServer.addedWithPin(pin: String?): JsonObject? =
    table("devices").map { it.asJsonObject }.firstOrNull { pin != null && it.str("pin") == pin }

/** The plan choices, each with its pay-online link for [deviceId]. */
private fun StubServer.choices(deviceId: String): JsonArray = JsonArray().apply {
    table("activationChoices").forEach { c ->
        val choice = c.asJsonObject.deepCopy()
        choice.addProperty("payOnlineUrl", "$origin/website/pay?display=$deviceId&plan=${choice.str("plan")}&period=${choice.str("period")}")
        add(choice)
    }
}

/** The choice named by plan and period; the single plan goes without a period. */
private fun StubServer.choice(deviceId: String, plan: String?, period: String?): JsonObject =
    choices(deviceId).map { it.asJsonObject }.firstOrNull {
        it.str("plan") == plan && (period == null && plan == "single" || it.str("period") == period)
    } ?: fail(400, "Pick a plan and period")

/** Days from today to the display's validUntil, negative once ended, null without a date. */
private fun daysLeft(device: JsonObject): Long? = device.str("validUntil")?.let {
    ChronoUnit.DAYS.between(LocalDate.now(), OffsetDateTime.parse(it).toLocalDate())
}

private fun StubServer.storageInfo(): Map<String, JsonElement?> {
    val storage = db.getAsJsonObject("storage")
    val plans = storage.getAsJsonObject("plans")
    val free = plans.getAsJsonObject("freeGbPerDisplay")
    val activated = table("devices").map { it.asJsonObject }.filter { it.get("activated")?.asBoolean == true }
    val direct = activated.count { it.str("plan") == "direct" }
    val expert = activated.count { it.str("plan") == "expert" }
    val gb = 1024L * 1024 * 1024
    val expansions = storage.getAsJsonArray("expansions")
    val included = (direct * free.get("direct").asLong + expert * free.get("expert").asLong) * gb
    val purchased = expansions.sumOf { it.asJsonObject.get("sizeGb").asLong } * gb
    val used = storage.get("usedBytes").asLong
    val space = JsonObject().apply {
        addProperty("usedBytes", used)
        addProperty("pendingBytes", 0)
        addProperty("includedBytes", included)
        addProperty("purchasedBytes", purchased)
        addProperty("totalBytes", included + purchased)
        addProperty("availableBytes", included + purchased - used)
        addProperty("directDisplays", direct)
        addProperty("expertDisplays", expert)
        add("activeExpansions", expansions)
    }
    return mapOf("space" to space, "plans" to plans, "requests" to table("storageRequests"))
}
