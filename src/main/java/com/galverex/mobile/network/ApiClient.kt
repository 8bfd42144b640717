/*
 * Builds the Retrofit services and OkHttp clients that reach the console API, and they all share
 * one mutable bearer token and base URL. A client built with host rewriting sends each request to
 * the scheme, host and port of the current base URL. It also passes reads through the offline
 * cache, attaches the token, and retries once after a 401 with a token from tokenRefresher. Health
 * probes build their own client on the given URL and leave the stored base URL unchanged. Clients
 * read the token and host on every request, so services built earlier pick up a new host but keep
 * the path they were built with.
 */
package com.galverex.mobile.network

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Written by setToken and by the refresh path, and read on OkHttp threads inside the
     * interceptors, which is why it is volatile.
     */
    @Volatile
    private var token: String? = null

    /** Refreshes the access token on 401. */
    var tokenRefresher: (suspend () -> String?)? = null
    /**
     * Serializes token refreshes so that concurrent 401s do not each call tokenRefresher.
     */
    private val refreshLock = Any()
    private var baseUrl: String = normalizeBaseUrl("https://console.example/api/v1/")

    fun setToken(value: String?) {
        token = value
    }

    fun setBaseUrl(value: String) {
        baseUrl = normalizeBaseUrl(value)
    }

    fun currentBaseUrl(): String = baseUrl

    /**
     * Delegates to ServerUrlValidator and passes the built-in default URL along as its fallback.
     */
    fun normalizeBaseUrl(raw: String): String {
        return ServerUrlValidator.normalizeBaseUrl(raw, "https://console.example/api/v1/")
    }

    /** Health probe. Returns null if OK, otherwise an error message. */
    suspend fun probeHealth(url: String, timeoutSec: Long = 6): String? {
        val base = normalizeBaseUrl(url)
        return try {
            val client = buildHttpClient(connectTimeoutSec = timeoutSec, readTimeoutSec = timeoutSec, rewriteHost = false)
            val retrofit = Retrofit.Builder()
                .baseUrl(base)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            retrofit.create(GalveRexApi::class.java).health()
            null
        } catch (e: Exception) {
            parseApiError(e)
        }
    }

    /** Health probe on a specific URL — never touches the singleton baseUrl. */
    suspend fun testConnection(url: String): String? {
        // The same probe with a longer 15-second timeout.
        return probeHealth(url, timeoutSec = 15)
    }

    /**
     * Each call builds a fresh Retrofit and client, fixing the current baseUrl as the base that
     * relative paths resolve against.
     */
    fun create(): GalveRexApi = buildRetrofit().create(GalveRexApi::class.java)

    fun <T> service(cls: Class<T>): T = buildRetrofit().create(cls)

    /** The client of raw data calls (warm-up): host rewrite, auth and the offline cache. */
    fun dataClient(): OkHttpClient = buildHttpClient()

    /**
     * Returns an empty string, not null, when no token is set.
     */
    fun currentToken(): String = token.orEmpty()

    /** Long-timeout client for uploads. */
    fun uploadClient(): OkHttpClient = buildHttpClient(readTimeoutSec = 300)

    private fun buildRetrofit(): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(buildHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * The defaults give 20 s for connect and 30 s for read and write. Setting rewriteHost to false
     * also leaves out the offline cache. OkHttp runs application interceptors in the order they
     * are added: host rewrite, offline cache, auth, then logging.
     */
    private fun buildHttpClient(
        connectTimeoutSec: Long = 20,
        readTimeoutSec: Long = 30,
        rewriteHost: Boolean = true,
    ): OkHttpClient {
        val authInterceptor = Interceptor { chain ->
            val request = chain.request().newBuilder().apply {
                token?.let { header("Authorization", "Bearer $it") }
            }.build()
            var response = chain.proceed(request)
            val path = request.url.encodedPath
            // Login and refresh calls are excluded, so a 401 from them is returned as is instead
            // of starting another refresh.
            val isAuthCall = path.contains("/auth/login") || path.contains("/auth/refresh")
            if (response.code == 401 && !isAuthCall && tokenRefresher != null) {
                val prevAuth = request.header("Authorization")
                var fresh: String? = null
                // Inside the lock the current token is read again. If it is blank or still the one
                // this request sent, tokenRefresher runs and blocks this OkHttp thread. Otherwise
                // the newer token is reused. Example: a request sent with Bearer A gets a 401
                // while the token is already B, so it is retried with B and no refresh.
                synchronized(refreshLock) {
                    fresh = token
                    if (fresh.isNullOrBlank() || "Bearer $fresh" == prevAuth) {
                        // Any exception from the refresher counts as no token, and the 401
                        // response is kept.
                        fresh = runCatching { runBlocking { tokenRefresher?.invoke() } }.getOrNull()
                    }
                }
                // The 401 response is closed before the single retry, and the retried response is
                // returned whatever its code.
                if (!fresh.isNullOrBlank()) {
                    response.close()
                    token = fresh
                    response = chain.proceed(
                        request.newBuilder()
                            .header("Authorization", "Bearer $fresh")
                            .build(),
                    )
                }
            }
            response
        }
        val logging = HttpLoggingInterceptor().apply {
            // BASIC: never log the Authorization header (HEADERS levels would leak the JWT).
            level = HttpLoggingInterceptor.Level.BASIC
        }
        val builder = OkHttpClient.Builder()
            .connectTimeout(connectTimeoutSec, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSec, TimeUnit.SECONDS)
            .writeTimeout(readTimeoutSec, TimeUnit.SECONDS)
        if (rewriteHost) builder.addInterceptor(hostRewriteInterceptor())
        // Saves read answers and serves them back when the server does not answer.
        if (rewriteHost) builder.addInterceptor(OfflineCache.interceptor { token })
        return builder
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .build()
    }

    private fun hostRewriteInterceptor(): Interceptor {
        return Interceptor { chain ->
            val target = baseUrl.toHttpUrlOrNull()
                ?: return@Interceptor chain.proceed(chain.request())
            val request = chain.request()
            if (request.url.host == target.host &&
                request.url.port == target.port &&
                request.url.scheme == target.scheme
            ) {
                return@Interceptor chain.proceed(request)
            }
            val rewritten = request.url.newBuilder()
                .scheme(target.scheme)
                .host(target.host)
                .port(target.port)
                .build()
            chain.proceed(
                request.newBuilder()
                    .url(rewritten)
                    .build(),
            )
        }
    }
}
