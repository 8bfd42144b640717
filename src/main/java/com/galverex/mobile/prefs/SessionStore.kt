package com.galverex.mobile.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.OfflineCache
import com.galverex.mobile.ui.ThumbnailStore
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/** The one session store of the app: SessionStore is created by the Activity and by the theme. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

class SessionStore(private val context: Context) {
    internal val tokenKey = stringPreferencesKey("access_token")
    internal val refreshTokenKey = stringPreferencesKey("refresh_token")

    private val apiBaseUrlKey = stringPreferencesKey("api_base_url")

    internal val usernameKey = stringPreferencesKey("username")
    private val profileImageKey = stringPreferencesKey("profile_image_path")
    private val darkModeKey = booleanPreferencesKey("dark_mode")
    private val lightModeKey = booleanPreferencesKey("light_mode")
    private val customerNameKey = stringPreferencesKey("customer_name")

    internal val store: DataStore<Preferences>
        get() = context.dataStore

    /**
     * Each flow emits null while its key has never been saved or after it is removed.
     */
    val accessToken = context.dataStore.data.map { it[tokenKey] }
    val username = context.dataStore.data.map { it[usernameKey] }
    val apiBaseUrl = context.dataStore.data.map { it[apiBaseUrlKey] }
    val profileImagePath = context.dataStore.data.map { it[profileImageKey] }
    /**
     * Dark and light mode are separate keys, so both may be null or both set.
     */
    val darkMode = context.dataStore.data.map { it[darkModeKey] }
    val lightMode = context.dataStore.data.map { it[lightModeKey] }

    suspend fun saveLightMode(enabled: Boolean) {
        context.dataStore.edit { it[lightModeKey] = enabled }
    }

    suspend fun loadDarkMode(): Boolean? = darkMode.first()

    suspend fun saveDarkMode(enabled: Boolean) {
        context.dataStore.edit { it[darkModeKey] = enabled }
    }

    suspend fun loadProfileImagePath(): String? = profileImagePath.first()

    suspend fun saveProfileImagePath(path: String) {
        context.dataStore.edit { it[profileImageKey] = path }
    }

    /**
     * Lee el refresh token guardado. Al cerrar sesión se borra a la vez que
     * el access token.
     */
    suspend fun loadRefreshToken(): String? = context.dataStore.data.map { it[refreshTokenKey] }.first()

    suspend fun loadApiBaseUrl(): String? = apiBaseUrl.first()

    suspend fun clearApiBaseUrl() {
        context.dataStore.edit { it.remove(apiBaseUrlKey) }
    }

    suspend fun saveApiBaseUrl(url: String) {
        // The normalized form is both persisted and applied, so a restored URL matches the live
        // one.
        val normalized = ApiClient.normalizeBaseUrl(url)
        context.dataStore.edit { it[apiBaseUrlKey] = normalized }
        ApiClient.setBaseUrl(normalized)
    }

    suspend fun saveSession(token: String, refreshToken: String?, username: String) {
        context.dataStore.edit {
            it[tokenKey] = token
            // A null or blank refresh token leaves any previously stored refresh token in place
            // instead of erasing it.
            if (!refreshToken.isNullOrBlank()) it[refreshTokenKey] = refreshToken
            it[usernameKey] = username
        }
        // The client gets the token only after the edit has been written, so the stored and live
        // tokens match.
        ApiClient.setToken(token)
    }

    /**
     * Actualiza solo el access token. No toca el resto de la sesión
     * (username, nombre del cliente).
     */
    suspend fun updateAccessToken(token: String) {
        context.dataStore.edit { it[tokenKey] = token }
        ApiClient.setToken(token)
    }

    /**
     * Borra la sesión (tokens, usuario y nombre del cliente) y después los
     * datos locales derivados: caché offline, miniaturas y lo que registren
     * limpiadores externos vía onSignOut.
     */
    suspend fun clearSession() {
        // Only session keys are removed in one edit; base URL, profile image and theme flags
        // survive sign-out.
        context.dataStore.edit {
            it.remove(tokenKey)
            it.remove(refreshTokenKey)
            it.remove(usernameKey)
            it.remove(customerNameKey)
        }
        ApiClient.setToken(null)
        // Local data is wiped after the session keys are removed and the client token is cleared.
        clearSavedData()
    }

    /** [clearSession] for click handlers, which cannot suspend. */
    fun clear() = runBlocking { clearSession() }

    /** Borra del disco todo lo derivado de la sesión cerrada (ver clearSession). */
    internal fun clearSavedData() {
        OfflineCache.clear()
        ThumbnailStore.clear(context)
        // Each cleanup is isolated so one failure never stops the rest.
        signOutCleanups.forEach { runCatching { it() } }
    }

    suspend fun loadCustomerName(): String? = context.dataStore.data.map { it[customerNameKey] }.first()

    suspend fun saveCustomerName(name: String) {
        context.dataStore.edit { it[customerNameKey] = name }
    }

    companion object {
        /**
         * Shared by every SessionStore instance; entries are only added, never removed, so each
         * registration runs on every sign-out.
         */
        private val signOutCleanups = CopyOnWriteArrayList<() -> Unit>()

        /**
         * Registra acciones de limpieza de datos locales que se ejecutan al
         * cerrar sesión. Los errores que lancen se ignoran.
         */
        fun onSignOut(cleanup: () -> Unit) {
            signOutCleanups += cleanup
        }
    }
}
