/*
 * Builds the signed-in home screen: a top bar with a mode dropdown and action buttons, above
 * content that switches among groups, playlists, schedules and displays. Remembered flags and
 * nullable ids decide which full-screen secondary screen, if any, replaces the dashboard. These
 * are checked in a fixed order, and the first match renders and returns. Top-bar buttons only flip
 * those flags or bump counters that the embedded screens watch. Device data, errors and messages
 * come from the view model, and an unread-notification count is polled in the background and shown
 * as a badge.
 */
package com.galverex.mobile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.DeviceGroupSummaryDto
import com.galverex.mobile.network.PlaylistSummaryDto
import com.galverex.mobile.prefs.SessionStore
import com.galverex.mobile.ui.AddDisplayScreen
import com.galverex.mobile.ui.AllPlaylistsScreen
import com.galverex.mobile.ui.ControlsScreen
import com.galverex.mobile.ui.DisplayActivationScreen
import com.galverex.mobile.ui.GroupsListScreen
import com.galverex.mobile.ui.InstantMessageScreen
import com.galverex.mobile.ui.NotificationsScreen
import com.galverex.mobile.ui.PowerScheduleScreen
import com.galverex.mobile.ui.SourceScheduleScreen
import com.galverex.mobile.ui.SpecialSchedulesScreen
import com.galverex.mobile.ui.SubscriptionScreen
import com.galverex.mobile.ui.WidgetsScreen
import com.galverex.mobile.ui.galverexTopBarColors
import kotlinx.coroutines.delay

/**
 * Post-login dashboard. The top-bar title is a dropdown that swaps the content
 * between groups, playlists, schedules and devices; [onDashboardModeChange]
 * reports mode changes to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceDashboard(
    vm: MobileViewModel,
    sessionStore: SessionStore,
    dashboardMode: DashboardMode,
    onDashboardModeChange: (DashboardMode) -> Unit,
    playlistListRefresh: Int,
    onDeviceClick: (DeviceDto) -> Unit,
    onOpenPlaylist: (DeviceDto?, PlaylistSummaryDto) -> Unit,
    onOpenGroup: (DeviceGroupSummaryDto) -> Unit,
    onLogout: () -> Unit,
) {
    // All UI state is remembered above the early returns below. A remember placed after a return
    // would lose its value each time a secondary screen took over, because its slot would leave
    // the composition.
    var showPasswordDialog by remember { mutableStateOf(false) }
    var showNotifications by remember { mutableStateOf(false) }
    var showSubscription by remember { mutableStateOf(false) }
    var showInstantMessage by remember { mutableStateOf(false) }
    var showWidgets by remember { mutableStateOf(false) }
    var showPowerSchedule by remember { mutableStateOf(false) }
    var showControls by remember { mutableStateOf(false) }
    var showAddDisplay by remember { mutableStateOf(false) }
    // When non-null, the activation screen for this device id is shown. It is set from a tap on an
    // unactivated device, from the subscription screen or after a display is added.
    var activationDeviceId: String? by remember { mutableStateOf(null) }
    // When non-null, the source schedule screen for this device is shown; it is cleared on back.
    var sourceScheduleFor: DeviceDto? by remember { mutableStateOf(null) }
    // Holds the last polled count. It starts at zero, so no badge shows before the first poll
    // returns.
    var unreadCount by remember { mutableStateOf(0) }
    var titleMenuExpanded by remember { mutableStateOf(false) }
    // Increments ask the active sub-screen to open its own create flow.
    var groupCreateTrigger by remember { mutableStateOf(0) }
    // These are counters rather than booleans, so every tap produces a new value without any
    // reset. For example, two taps move the value from 0 to 1 to 2, and each change is one create
    // request to the embedded screen.
    var playlistCreateTrigger by remember { mutableStateOf(0) }
    var scheduleCreateTrigger by remember { mutableStateOf(0) }

    // A display that isn't activated yet goes to activation first; activated ones go to onDeviceClick.
    val onDeviceSelected: (DeviceDto) -> Unit = { d ->
        if (!d.activated) activationDeviceId = d.id else onDeviceClick(d)
    }

    // Poll the unread-notification count while the dashboard is shown, so the chat-bubble
    // badge stays fresh. Cancels automatically when this composition leaves the tree.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit and sits above the early returns, so it starts once and
        // keeps polling while a secondary screen is open. Moving it below the returns would cancel
        // and restart it whenever one opens or closes.
        while (true) {
            // A failed request becomes 0 through getOrDefault, and a null data payload also yields
            // 0, so a failure hides the badge instead of ending the loop.
            unreadCount = runCatching { ApiClient.create().listNotifications().data?.unreadCount ?: 0 }.getOrDefault(0)
            // Waits twenty seconds between polls.
            delay(20_000)
        }
    }

    // Each secondary screen takes over the whole dashboard; back returns to it.
    if (showNotifications) {
        BackHandler { showNotifications = false }
        NotificationsScreen(onBack = { showNotifications = false })
        // Returning here skips the Scaffold and the password dialog, so only the notifications
        // screen is drawn.
        return
    }
    if (showSubscription) {
        BackHandler { showSubscription = false }
        // The trailing lambda receives a device id. It closes the subscription screen and sets the
        // activation id, so activation shows on the next composition once the earlier checks no
        // longer match.
        SubscriptionScreen(onBack = { showSubscription = false }) { id -> showSubscription = false; activationDeviceId = id }
        return
    }
    if (showInstantMessage) {
        BackHandler { showInstantMessage = false }
        InstantMessageScreen(onBack = { showInstantMessage = false })
        return
    }
    if (showWidgets) {
        BackHandler { showWidgets = false }
        WidgetsScreen(onBack = { showWidgets = false })
        return
    }
    if (showPowerSchedule) {
        BackHandler { showPowerSchedule = false }
        PowerScheduleScreen(onBack = { showPowerSchedule = false })
        return
    }

    // Renders the schedule screen for the chosen device's id and name, then returns from the
    // dashboard. Its lambda and the back handler both clear the selection.
    sourceScheduleFor?.let { dev ->
        BackHandler { sourceScheduleFor = null }
        SourceScheduleScreen(dev.id, dev.name) { sourceScheduleFor = null }
        return
    }
    // Settings screen; its entries open the instant message, widgets and power schedule screens.
    if (showControls) {
        // The instant message, widgets and power schedule flags are checked above this one.
        // Turning one on while showControls stays true therefore shows that screen, and when its
        // back clears the flag, this settings screen comes back instead of the dashboard.
        ControlsScreen(
            sessionStore,
            onBack = { showControls = false },
            onMessages = { showInstantMessage = true },
            onWidgets = { showWidgets = true },
            onPowerSchedule = { showPowerSchedule = true },
        )
        return
    }
    if (showAddDisplay) {
        // On activation it hides this screen first, then sets the activation id so activation is
        // shown next, and asks the view model to reload devices.
        AddDisplayScreen(
            onBack = { showAddDisplay = false },
            onActivated = { id ->
                // A newly-added display goes straight to activation.
                showAddDisplay = false
                activationDeviceId = id
                vm.refreshDevices()
            },
        )
        return
    }

    // This is checked last among the secondary screens. Its callback clears the id and reloads
    // devices, so the new activation state appears in the list.
    activationDeviceId?.let { id ->
        DisplayActivationScreen(id) { activationDeviceId = null; vm.refreshDevices() }
        return
    }

    // This when over the enum is used as an expression, so it must cover every mode. Adding a
    // DashboardMode value will not compile until this and the other mode switches get a branch.
    val dashboardTitle = when (dashboardMode) {
        DashboardMode.GROUPS -> "My Groups"
        DashboardMode.PLAYLISTS -> "My Playlists"
        DashboardMode.SCHEDULES -> "My Schedules"
        DashboardMode.DEVICES -> "My Devices"
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Box {
                        // The whole title row is the tap target that opens the mode menu. The menu
                        // sits in the same Box, so it anchors under the title.
                        Row(
                            modifier = Modifier
                                .clickable { titleMenuExpanded = true }
                                .padding(vertical = 4.dp, horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Column {
                                Text(galverexTitle(), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                                Text(dashboardTitle, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                            }
                            Icon(Icons.Default.ArrowDropDown, contentDescription = "Change view")
                        }
                        DropdownMenu(expanded = titleMenuExpanded, onDismissRequest = { titleMenuExpanded = false }) {
                            // Lists every mode in enum declaration order. Choosing one only
                            // reports it through onDashboardModeChange, so the shown mode changes
                            // only when the caller passes a new dashboardMode back in.
                            DashboardMode.values().forEach { m ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            when (m) {
                                                DashboardMode.GROUPS -> "My Groups"
                                                DashboardMode.PLAYLISTS -> "My Playlists"
                                                DashboardMode.SCHEDULES -> "My Schedules"
                                                DashboardMode.DEVICES -> "My Displays"
                                            }
                                        )
                                    },
                                    onClick = {
                                        onDashboardModeChange(m)
                                        titleMenuExpanded = false
                                    },
                                )
                            }
                        }
                    }
                },
                actions = {
                    // The create action follows the active mode.
                    when (dashboardMode) {
                        // In devices mode the add button opens the add-display screen directly.
                        // The other three modes instead bump a counter that their embedded screen
                        // reacts to.
                        DashboardMode.DEVICES -> IconButton(onClick = { showAddDisplay = true }) {
                            Icon(Icons.Default.Add, contentDescription = "Add display")
                        }
                        DashboardMode.GROUPS -> IconButton(onClick = { groupCreateTrigger++ }) {
                            Icon(Icons.Default.Add, contentDescription = "Add group")
                        }
                        DashboardMode.PLAYLISTS -> IconButton(onClick = { playlistCreateTrigger++ }) {
                            Icon(Icons.Default.Add, contentDescription = "Add playlist")
                        }
                        DashboardMode.SCHEDULES -> IconButton(onClick = { scheduleCreateTrigger++ }) {
                            Icon(Icons.Default.Add, contentDescription = "Add schedule")
                        }
                    }
                    // The remaining actions: notifications, subscription, password change, settings and logout.
                    BadgedBox(badge = { if (unreadCount > 0) Badge { Text(if (unreadCount > 99) "99+" else "$unreadCount") } }) {
                        // The badge is hidden at 0, shows the exact count from 1 to 99 and shows
                        // 99+ above that. For example, 150 is shown as 99+.
                        IconButton(onClick = { showNotifications = true }) {
                            Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = "Notifications")
                        }
                    }
                    IconButton(onClick = { showSubscription = true }) {
                        Icon(Icons.Default.WorkspacePremium, contentDescription = "Upgrade plan")
                    }
                    IconButton(onClick = { showPasswordDialog = true }) {
                        Icon(Icons.Default.Lock, contentDescription = "Change password")
                    }
                    IconButton(onClick = { showControls = true }) {
                        Icon(Icons.Default.Settings, contentDescription = "Settings")
                    }
                    IconButton(onClick = {
                        sessionStore.clear()
                        onLogout()
                    }) {
                        // The button clears the stored session before calling onLogout, so the
                        // store is already empty when the caller reacts.
                        Icon(Icons.Default.Logout, contentDescription = galverexLogout())
                    }
                },
                colors = galverexTopBarColors(),
            )
        },
        content = { padding ->
            Column(modifier = Modifier.padding(padding).fillMaxSize()) {
                // The error and message lines render above the mode content and can both appear at
                // once. Each is omitted when null.
                vm.error?.let {
                    Text(it, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
                }
                vm.message?.let {
                    Text(it, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.primary)
                }

                // Each embedded screen gets its create counter from the top bar. Groups receives a
                // no-op onBack, and playlists also receives playlistListRefresh from the caller as
                // its refresh key.
                when (dashboardMode) {
                    // Library screens embed in the dashboard; selecting a mode swaps the content.
                    DashboardMode.GROUPS -> GroupsListScreen(
                        onBack = {},
                        onOpenGroup = onOpenGroup,
                        embedded = true,
                        createTrigger = groupCreateTrigger,
                    )
                    DashboardMode.PLAYLISTS -> AllPlaylistsScreen(
                        embedded = true,
                        refreshKey = playlistListRefresh,
                        createTrigger = playlistCreateTrigger,
                        onOpenPlaylist = onOpenPlaylist,
                    )
                    DashboardMode.SCHEDULES -> SpecialSchedulesScreen(
                        createTrigger = scheduleCreateTrigger,
                    )
                    DashboardMode.DEVICES -> {
                        // There are three cases. Loading with no devices shows a spinner, loading
                        // with devices keeps the current list visible during a refresh, and not
                        // loading with no devices shows the empty message.
                        if (vm.loading && vm.devices.isEmpty()) {
                            Column(
                                modifier = Modifier
                                    .fillMaxSize(),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                CircularProgressIndicator()
                            }
                        } else if (vm.devices.isEmpty()) {
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(24.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text("No displays yet", style = MaterialTheme.typography.titleMedium)
                                Text(
                                    "Displays appear here once GalveRex has activated them for you.",
                                    modifier = Modifier.padding(top = 8.dp),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        } else {
                            // Taps go through onDeviceSelected, so unactivated displays open
                            // activation. Rename and orientation call updateDevice with null for
                            // the field not being edited and an empty completion callback.
                            DeviceList(
                                vm.devices,
                                onDeviceSelected = onDeviceSelected,
                                // Only rename/orientation edits are wired here.
                                onRename = { d, n -> vm.updateDevice(d.id, n, null) {} },
                                onOrientation = { d, o -> vm.updateDevice(d.id, null, o) {} },
                                onSourceSchedule = { d -> sourceScheduleFor = d },
                            )
                        }
                    }
                }
            }
        },
    )

    // The dialog is drawn after the Scaffold so it appears over the dashboard. It cannot show
    // while a secondary screen is up, because those return earlier.
    if (showPasswordDialog) {
        // confirmButton is empty because the submit action comes from PasswordForm's own callback.
        AlertDialog(
            onDismissRequest = { showPasswordDialog = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showPasswordDialog = false }) { Text(galverexCancel()) }
            },
            title = { Text("Change password") },
            text = {
                PasswordForm { current, newPass ->
                    vm.changePassword(current, newPass)
                    // The dialog closes as soon as changePassword is called; it does not wait for
                    // that call's outcome.
                    showPasswordDialog = false
                }
            },
        )
    }
}

/**
 * These helpers wrap stringResource, so they must be called from composition. They return the text
 * for the current configuration.
 */
@Composable
private fun galverexTitle(): String = stringResource(R.string.galverex_title)

@Composable
private fun galverexLogout(): String = stringResource(R.string.galverex_logout)

@Composable
private fun galverexCancel(): String = stringResource(R.string.galverex_cancel)
