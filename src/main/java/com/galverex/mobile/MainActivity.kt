/*
 * Hosts the app's Compose root, which decides between a spinner, the login form and the logged-in
 * screens. A one-time bootstrap settles the API base, reads the stored access token and gives
 * ApiClient a refresher, then sets bootstrapped. After that the token state drives everything: the
 * effects keyed on it resync the client, start or stop data warmup and create a per-token view
 * model. Navigation is held in plain state, and the first matching selection picks the screen.
 * Login, logout and a server-rejected session all write to sessionStore and then set token.
 */
package com.galverex.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.ApiUrlResolver
import com.galverex.mobile.network.AuthSession
import com.galverex.mobile.network.ConsoleConnection
import com.galverex.mobile.network.DataWarmup
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.DeviceGroupSummaryDto
import com.galverex.mobile.network.PlaylistSummaryDto
import com.galverex.mobile.prefs.SessionStore
import com.galverex.mobile.ui.DisplayActivationScreen
import com.galverex.mobile.ui.GalveRexTheme
import com.galverex.mobile.ui.GroupDetailScreen
import com.galverex.mobile.ui.PlaylistEditorScreen
import com.galverex.mobile.ui.PlaylistListScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Everything the warmup can load except the display status.
val EXPERT_DATA: Set<DataWarmup.Part> = DataWarmup.ALL_PARTS - DataWarmup.Part.DISPLAY_STATUS

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh SessionStore is built on every onCreate, such as after a configuration change,
        // and passed into the composable tree.
        setContent { GalveRexTheme { GalveRexApp(SessionStore(this)) } }
    }
}

@Composable
fun GalveRexApp(sessionStore: SessionStore) {
    val scope = rememberCoroutineScope()
    // Null until bootstrap reads the store; a null or blank value means logged out and shows
    // LoginScreen.
    var token by remember { mutableStateOf<String?>(null) }
    var bootstrapped by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once while GalveRexApp stays composed. The base URL is settled
    // before the token is read and before bootstrapped flips, so the warmup loop, which waits on
    // bootstrapped, starts only after the base is chosen.
    LaunchedEffect(Unit) {
      val saved = sessionStore.loadApiBaseUrl()
      // The saved base is cleared before probing and saved again after it: the URL that
      // resolveReachable returns or, when nothing answers, the one that was saved.
      sessionStore.clearApiBaseUrl()
      val resolved = ApiUrlResolver.resolveReachable(preferred = saved)
      if (resolved != null) {
          sessionStore.saveApiBaseUrl(resolved)
      } else if (!saved.isNullOrBlank()) {
          sessionStore.saveApiBaseUrl(saved)
      } else {
          // Nothing answered and nothing was saved, so the client uses this fixed base.
          ApiClient.setBaseUrl("https://signage.example/api/v1/")
      }
      // first() takes only the value stored now; later sign-ins and sign-outs reach the UI because
      // those paths set token themselves.
      token = sessionStore.accessToken.first()
      ApiClient.setToken(token)
      // Lets the client renew the access token on its own.
      ApiClient.tokenRefresher = { refreshAccessToken(sessionStore) }
      bootstrapped = true
    }

    // Keep the client token in sync.
    LaunchedEffect(token) {
        ApiClient.setToken(token)
        // When the server rejects the session, clear the local one so the login screen shows.
        AuthSession.onUnauthorized = {
            scope.launch {
                sessionStore.clearSession()
                token = null
            }
        }
    }

    val context = LocalContext.current.applicationContext
    // Keyed on both values, so logout cancels the loop and each login starts a new one that warms
    // at once. Catching every failure keeps one bad round from ending the loop.
    LaunchedEffect(token, bootstrapped) {
        if (token.isNullOrBlank() || !bootstrapped) return@LaunchedEffect
        while (true) {
            try {
                // Warm the expert data now and then every 10 minutes.
                DataWarmup.runForApp(context, parts = EXPERT_DATA)
            } catch (_: Throwable) {}
            delay(DataWarmup.ROUND_EVERY_MS)
        }
    }

    // The early return composes nothing else, so the login form never flashes while the stored
    // token is still unread.
    if (!bootstrapped) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator()
        }
        return
    }

    if (token.isNullOrBlank()) {
        LoginScreen(sessionStore) { newToken, refreshToken, username ->
            scope.launch {
                // The session is saved before token changes, so the store already holds it when
                // the effects keyed on token run.
                sessionStore.saveSession(newToken, refreshToken, username)
                token = newToken
            }
        }
    } else {
        // One view model a session, so that the next account never sees the last one's displays.
        val vm: MobileViewModel = viewModel(
            key = token, factory = MobileViewModel.factory(ApiClient.create())
        )
        // The listener is registered per view model and removed with the same lambda instance on
        // dispose, so a finished session's view model is not refreshed by console events.
        DisposableEffect(vm) {
            val listener: () -> Unit = {
                scope.launch {
                    // Look for a reachable API host and only replace the saved API base when
                    // one answers; otherwise keep what's saved.
                    val saved = sessionStore.loadApiBaseUrl()
                    ApiUrlResolver.resolveReachable(preferred = saved)?.let {
                        sessionStore.saveApiBaseUrl(it)
                    }
                    vm.refreshDevices()
                }
            }
            ConsoleConnection.addListener(listener)
            onDispose { ConsoleConnection.removeListener(listener) }
        }
        // The first poll comes 10 s after the view model appears. The effect lives outside the
        // when, so polling goes on while a detail screen is open.
        LaunchedEffect(vm) {
            while (true) {
                delay(10_000)
                vm.refreshDevices()
            }
        }
        // These states are remembered inside the logged-in branch, so logging out discards them
        // and the next login starts at the dashboard.
        var selectedDevice by remember { mutableStateOf<DeviceDto?>(null) }
        var selectedPlaylist by remember { mutableStateOf<PlaylistSummaryDto?>(null) }
        var selectedGroup by remember { mutableStateOf<DeviceGroupSummaryDto?>(null) }
        // Bumped when leaving an editor so that playlist lists keyed on it reload.
        var reloadKey by remember { mutableStateOf(0) }
        // True only when the dashboard opened the editor with a device; the editor's back then
        // clears the device and returns to the dashboard instead of that device's playlist list.
        var playlistSaved by remember { mutableStateOf(false) }
        var mode by remember { mutableStateOf(DashboardMode.GROUPS) }
        // Dashboard tab history (most-recent last), popped by the system back button.
        val modeHistory = remember { mutableStateListOf<DashboardMode>() }
        // The history never holds the current mode or duplicates. Example: from GROUPS switch to X
        // (history [GROUPS]), then to Y ([GROUPS, X]), then back to X: X is removed and Y added,
        // giving [GROUPS, Y]. Back then returns to Y.
        val switchMode: (DashboardMode) -> Unit = { newMode ->
            if (newMode != mode) {
                modeHistory.remove(newMode)
                modeHistory.add(mode)
                mode = newMode
            }
        }

        when {
            // Order matters: the device-plus-playlist case must come before the playlist-only
            // case, and group before device.
            selectedDevice != null && selectedPlaylist != null -> {
                val back = {
                    val wasSaved = playlistSaved
                    selectedPlaylist = null
                    if (wasSaved) {
                        playlistSaved = false
                        selectedDevice = null
                    } else {
                        reloadKey += 1
                    }
                }
                BackHandler { back() }
                PlaylistEditorScreen(
                    device = selectedDevice!!,
                    summary = selectedPlaylist!!,
                    onBack = back
                )
            }
            // Reached when a playlist is chosen while selectedDevice is null. Back bumps
            // reloadKey, which the dashboard receives as playlistListRefresh.
            selectedPlaylist != null -> {
                val back = {
                    selectedPlaylist = null
                    playlistSaved = false
                    reloadKey += 1
                }
                BackHandler { back() }
                PlaylistEditorScreen(
                    device = null,
                    summary = selectedPlaylist!!,
                    onBack = back
                )
            }

            selectedGroup != null -> {
                val back = { selectedGroup = null }
                BackHandler { back() }
                // Opening a member clears the group, so back from that display returns to the
                // dashboard, not to the group.
                GroupDetailScreen(
                    groupId = selectedGroup!!.id,
                    onBack = { selectedGroup = null },
                    onOpenMember = { member ->
                        selectedGroup = null
                        selectedDevice = member
                    }
                )
            }

            selectedDevice != null -> {
                val back = { selectedDevice = null }
                BackHandler { back() }
                // A display that is not activated opens its activation, whichever way it was opened.
                if (!selectedDevice!!.activated) DisplayActivationScreen(selectedDevice!!.id) { selectedDevice = null } else
                PlaylistListScreen(
                    device = selectedDevice!!,
                    reloadKey = reloadKey,
                    onBack = { selectedDevice = null },
                    onOpenPlaylist = { selectedPlaylist = it }
                )
            }

            else -> {
                // With no tab history left, back is handled by PressBackAgainToExit.
                val canGoBack = modeHistory.isNotEmpty()
                // Back pops the most recent tab. Exactly one of the two handlers below is enabled,
                // depending on whether any history is left.
                val goBack = {
                    val previous = modeHistory.removeLastOrNull()
                    if (previous != null) mode = previous
                }
                BackHandler(enabled = canGoBack) { goBack() }
                PressBackAgainToExit(enabled = !canGoBack)
                DeviceDashboard(
                    vm = vm,
                    sessionStore = sessionStore,
                    dashboardMode = mode,
                    onDashboardModeChange = switchMode,
                    playlistListRefresh = reloadKey,
                    onDeviceClick = { selectedDevice = it },
                    onOpenPlaylist = { device, playlist ->
                        playlistSaved = true
                        selectedDevice = device
                        selectedPlaylist = playlist
                    },
                    onOpenGroup = { selectedGroup = it },
                    onLogout = {
                        scope.launch {
                            // The store is cleared before token is nulled. Nulling it removes the
                            // logged-in branch, which disposes the console listener and drops this
                            // token's view model key.
                            sessionStore.clearSession()
                            token = null
                        }
                    }
                )
            }
        }
    }
}

@Composable
fun LoginScreen(
    sessionStore: SessionStore,
    onLoggedIn: (String, String?, String) -> Unit
) {
    // Passes the callback through unchanged; its arguments are the access token, the refresh token
    // (which may be null) and the username, in the order saveSession takes them.
    LoginForm(sessionStore = sessionStore, onLoggedIn = onLoggedIn)
}
