package com.galverex.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

/**
 * A plain stand-in for the signage server (not the real one), for tests and the start command.
 * It listens on a free loopback port, keeps an in-memory state seeded from the data files in
 * stubs/data/, and answers the app's REST paths under /api/v1/ from that state with the
 * `{success, data}` envelope and Bearer tokens. Each area registers its paths in its own
 * *Routes.kt file beside this one.
 */
class StubServer(dataDir: File = File("stubs/data")) {
    val gson: Gson = GsonBuilder().serializeNulls().create()

    /** The whole state: one JSON object, its keys filled from every JSON file in stubs/data. */
    val db = JsonObject()

    /** Access token -> username. */
    val accessTokens = mutableMapOf<String, String>()

    /** Refresh token -> username. */
    val refreshTokens = mutableMapOf<String, String>()

    /** Paths that answer 503 while listed (a test stops the server answering a path). */
    val downPaths = mutableSetOf<String>()

    /** Uploaded files by id, served back under /files/{id}. */
    val files = mutableMapOf<String, Raw>()

    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null

    init {
        dataDir.listFiles { f -> f.name.endsWith(".json") }?.sorted()?.forEach { f ->
            JsonParser.parseString(f.readText()).asJsonObject.entrySet().forEach { (k, v) -> db.add(k, v) }
        }
        authRoutes()
        displayRoutes()
        groupRoutes()
        playlistRoutes()
        editorRoutes()
        scheduleRoutes()
        messageRoutes()
        route("GET", "files/{id}", auth = false) { files[it.param("id")] ?: fail(404, "Not found") }
    }

    /** Base URL of the API, e.g. http://127.0.0.1:12345/api/v1/. */
    lateinit var baseUrl: String
        private set

    /** Origin of the server, e.g. http://127.0.0.1:12345, for absolute file URLs. */
    val origin: String get() = baseUrl.removeSuffix("api/v1/").removeSuffix("/")

    @Synchronized
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}/api/v1/"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Registers a path under /api/v1/ ("mobile/tvs/{id}"); the handler's value is the envelope's data. */
    fun route(method: String, pattern: String, auth: Boolean = true, handler: (Call) -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex("^" + pattern.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
        routes += Route(method, regex, names, auth, handler)
    }

    /** The seeded list under [key] (created empty if the data files have none). */
    fun table(key: String): JsonArray {
        if (!db.has(key)) db.add(key, JsonArray())
        return db.getAsJsonArray(key)
    }

    /** The object of [table] whose "id" is [id], or a 404. */
    fun find(key: String, id: String): JsonObject =
        table(key).map { it.asJsonObject }.firstOrNull { it.str("id") == id } ?: fail(404, "Not found")

    fun newId(prefix: String): String = prefix + "-" + UUID.randomUUID().toString().take(8)

    /** Keeps uploaded bytes and returns the absolute URL they are served at. */
    fun keepFile(bytes: ByteArray, contentType: String): String {
        val id = newId("f")
        files[id] = Raw(bytes, contentType)
        return "$origin/api/v1/files/$id"
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.removePrefix("/api/v1/").trimEnd('/')
            if (downPaths.any { path == it || path.startsWith("$it/") }) return send(ex, 503, JsonObject())
            val matches = routes.filter { it.regex.matches(path) }
            val route = matches.firstOrNull { it.method == ex.requestMethod }
                ?: return send(ex, if (matches.isEmpty()) 404 else 405, error("No route ${ex.requestMethod} $path"))
            val values = route.regex.find(path)!!.groupValues.drop(1)
            val call = Call(this, ex, route.names.zip(values).toMap(), ex.requestBody.readBytes())
            if (route.auth) {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                call.username = accessTokens[token] ?: return send(ex, 401, error("Session expired. Please sign in again."))
            }
            val result = try {
                route.handler(call)
            } catch (e: StubError) {
                return send(ex, e.status, error(e.message ?: "Request failed"))
            }
            if (result is Raw) {
                ex.responseHeaders.add("Content-Type", result.contentType)
                ex.sendResponseHeaders(200, result.bytes.size.toLong())
                ex.responseBody.use { it.write(result.bytes) }
                return
            }
            val envelope = JsonObject()
            envelope.addProperty("success", true)
            envelope.add("data", gson.toJsonTree(result))
            send(ex, 200, envelope)
        } catch (e: Exception) {
            send(ex, 500, error(e.toString()))
        }
    }

    private fun error(message: String) = JsonObject().apply {
        addProperty("success", false)
        addProperty("message", message)
    }

    private fun send(ex: HttpExchange, status: Int, body: JsonElement) {
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private class Route(
        val method: String,
        val regex: Regex,
        val names: List<String>,
        val auth: Boolean,
        val handler: (Call) -> Any?,
    )
}

/** Raw bytes answered as they are (files, images). */
class Raw(val bytes: ByteArray, val contentType: String)

class StubError(val status: Int, message: String) : RuntimeException(message)

/** Ends the call with an error status and `{success:false, message}`. */
fun fail(status: Int, message: String): Nothing = throw StubError(status, message)

/** One request: path parameters, query, JSON body and multipart parts. */
class Call(val server: StubServer, val exchange: HttpExchange, val params: Map<String, String>, val bytes: ByteArray) {
    /** The signed-in user of an authenticated path. */
    var username: String = ""

    fun param(name: String): String = params.getValue(name)

    fun query(name: String): String? = exchange.requestURI.rawQuery?.split('&')
        ?.map { it.split('=', limit = 2) }
        ?.firstOrNull { it[0] == name }
        ?.let { java.net.URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }

    /** The JSON body, or an empty object. */
    val body: JsonObject by lazy {
        if (bytes.isEmpty()) JsonObject() else JsonParser.parseString(String(bytes)).let {
            if (it.isJsonObject) it.asJsonObject else JsonObject()
        }
    }

    /** The parts of a multipart/form-data body by name. */
    val parts: Map<String, Part> by lazy {
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: fail(400, "Not multipart")
        val boundary = ("--" + type.substringAfter("boundary=").trim('"')).toByteArray()
        val out = mutableMapOf<String, Part>()
        var start = indexOf(bytes, boundary, 0)
        while (start >= 0) {
            val headerStart = start + boundary.size + 2
            val next = indexOf(bytes, boundary, headerStart)
            if (next < 0) break
            val headerEnd = indexOf(bytes, "\r\n\r\n".toByteArray(), headerStart)
            val headers = String(bytes, headerStart, headerEnd - headerStart)
            val data = bytes.copyOfRange(headerEnd + 4, next - 2)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            val contentType = Regex("(?i)content-type: *([^\\r\\n]+)").find(headers)?.groupValues?.get(1)
            if (name != null) out[name] = Part(data, fileName, contentType ?: "application/octet-stream")
            start = next
        }
        out
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}

class Part(val bytes: ByteArray, val fileName: String?, val contentType: String) {
    val text: String get() = String(bytes)
}

fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString
