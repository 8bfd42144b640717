/*
 * Renders the dashboard top bar's trailing actions: one add button chosen by the dashboard mode,
 * then the profile menu. It keeps no state of its own. Every action writes to a MutableState
 * handed in by the caller, which watches those values to open dialogs or start create flows.
 */
package com.galverex.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galverex.mobile.prefs.SessionStore
import com.galverex.mobile.ui.ProfileMenuButton

internal class DeviceDashboardTopBarActions(
    private val dashboardMode: DashboardMode,
    private val sessionStore: SessionStore,
    private val onLogout: () -> Unit,
    private val showAddDisplay: MutableState<Boolean>,
    private val groupCreateTrigger: MutableState<Int>,
    private val playlistCreateTrigger: MutableState<Int>,
    private val scheduleCreateTrigger: MutableState<Int>,
    private val unreadCount: MutableState<Int>,
    private val showNotifications: MutableState<Boolean>,
    private val showSubscription: MutableState<Boolean>,
    private val showPasswordDialog: MutableState<Boolean>,
    private val showControls: MutableState<Boolean>,
) {
    /**
     * Because invoke is an operator, an instance is called like a composable function from the top
     * bar's action row.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        // Create actions are mode-specific: each tab exposes only its primary action.
        when (dashboardMode) {
            DashboardMode.DEVICES -> IconButton(
                onClick = { showAddDisplay.value = true },
            ) { Icon(Icons.Default.Add, contentDescription = "Add device") }
            // Creation requests are counters, not booleans, so they never need resetting. For
            // example, two taps move the value 0 → 1 → 2, and each tap is a distinct change that
            // observers see.
            DashboardMode.GROUPS -> IconButton(
                onClick = {
                    groupCreateTrigger.value = groupCreateTrigger.value + 1
                },
            ) { Icon(Icons.Default.Add, contentDescription = "Create group") }
            DashboardMode.PLAYLISTS -> IconButton(
                onClick = {
                    playlistCreateTrigger.value = playlistCreateTrigger.value + 1
                },
            ) { Icon(Icons.Default.Add, contentDescription = "Create playlist") }
            DashboardMode.SCHEDULES -> IconButton(
                onClick = {
                    scheduleCreateTrigger.value = scheduleCreateTrigger.value + 1
                },
            ) { Icon(Icons.Default.Add, contentDescription = "Create schedule") }
        }
        // Reading the value inside the composable subscribes it to the count. A new unread total
        // then recomposes this bar with the updated number.
        val unread = unreadCount.value
        // Menu items only raise dialog flags. Logout is handed straight to the caller's callback.
        ProfileMenuButton(
            sessionStore = sessionStore,
            unreadCount = unread,
            onNotifications = { showNotifications.value = true },
            onSubscription = { showSubscription.value = true },
            onChangePassword = { showPasswordDialog.value = true },
            onControlLicense = { showControls.value = true },
            onLogout = onLogout,
        )
    }
}
