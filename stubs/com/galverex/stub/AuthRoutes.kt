// Part of the stand-in for the signage server (not the real one): see StubServer.kt.
package com.galverex.stub

import com.google.gson.JsonObject
import java.util.Base64

/** Sign-in, token renewal and passwords, against the "users" of stubs/data/account.json. */
fun StubServer.authRoutes() {
    route("GET", "health", auth = false) { mapOf("status" to "ok") }

    route("POST", "auth/login", auth = false) { call ->
        val name = call.body.str("username").orEmpty()
        val user = user(name)
        if (user == null || user.str("password") != call.body.str("password")) fail(401, "Invalid username or password")
        val tokens = issueTokens(name)
        mapOf(
            "user" to mapOf(
                "id" to user.str("id"), "email" to user.str("email"),
                "firstName" to user.str("firstName"), "lastName" to user.str("lastName"),
                "organizationId" to user.str("organizationId"),
                "mustChangePassword" to (user.get("mustChangePassword")?.asBoolean ?: false),
            ),
            "accessToken" to tokens.first,
            "refreshToken" to tokens.second,
        )
    }

    route("POST", "auth/refresh", auth = false) { call ->
        val name = refreshTokens.remove(call.body.str("refreshToken")) ?: fail(401, "Session expired. Please sign in again.")
        val tokens = issueTokens(name)
        mapOf("accessToken" to tokens.first, "refreshToken" to tokens.second)
    }

    route("POST", "auth/forgot-password", auth = false) { call ->
        val login = call.body.str("login").orEmpty()
        user(login)?.let { it.addProperty("password", "temp-" + newId("pw")); it.addProperty("mustChangePassword", true) }
        mapOf("message" to "If this account exists, a temporary password has been sent to its email.")
    }

    route("POST", "auth/change-password") { call -> changePassword(call, "Password updated. Please sign in again with your new password.") }
    route("PUT", "mobile/password") { call -> changePassword(call, "Password updated") }

    route("GET", "mobile/profile") { call ->
        val user = user(call.username)!!
        mapOf("id" to user.str("id"), "email" to user.str("email"), "firstName" to user.str("firstName"),
            "lastName" to user.str("lastName"), "hasAvatar" to false)
    }
    route("GET", "mobile/organization") { call -> find("organizations", user(call.username)!!.str("organizationId")!!) }
}

/** The user whose username or email is [login]. */
fun StubServer.user(login: String): JsonObject? = table("users").map { it.asJsonObject }
    .firstOrNull { it.str("username") == login || it.str("email") == login }

/** A new JWT-shaped access token (its payload names the user and organization) and refresh token. */
fun StubServer.issueTokens(username: String): Pair<String, String> {
    val user = user(username)!!
    val payload = "{\"sub\":\"${user.str("id")}\",\"organizationId\":\"${user.str("organizationId")}\",\"n\":\"${newId("t")}\"}"
    val enc = Base64.getUrlEncoder().withoutPadding()
    val access = enc.encodeToString("{\"alg\":\"none\"}".toByteArray()) + "." + enc.encodeToString(payload.toByteArray()) + ".stub"
    val refresh = newId("refresh")
    accessTokens[access] = username
    refreshTokens[refresh] = username
    return access to refresh
}

/** Ends every access token, as the server does when they expire; refresh tokens stay. */
fun StubServer.expireAccessTokens() = accessTokens.clear()

private fun StubServer.changePassword(call: Call, message: String): Map<String, String> {
    val user = user(call.username)!!
    if (user.str("password") != call.body.str("currentPassword")) fail(400, "Current password is incorrect")
    val next = call.body.str("newPassword").orEmpty()
    if (next.length < 8) fail(400, "Password must be at least 8 characters")
    user.addProperty("password", next)
    user.addProperty("mustChangePassword", false)
    return mapOf("message" to message)
}
