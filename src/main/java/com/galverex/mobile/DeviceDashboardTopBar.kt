/*
 * Draws the device dashboard's Material 3 top app bar from state holders that the caller owns and
 * passes in. The title slot hands the menu-expanded flag and the mode callback to
 * DeviceDashboardTitleBar. The actions slot shows a create button picked by dashboardMode, then
 * the profile menu. The buttons do no work themselves: they only bump an Int trigger or set a
 * Boolean flag, and composables that read that state react on recomposition.
 */
package com.galverex.mobile

import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galverex.mobile.prefs.SessionStore
import com.galverex.mobile.ui.ProfileMenuButton
import com.galverex.mobile.ui.galverexTopBarColors

/**
 * Top app bar of the device dashboard: title with mode switcher, a create action per mode and the profile menu.
 */
private class DeviceDashboardTopBar(
    private val titleMenuExpanded: MutableState<Boolean>,
    private val dashboardTitle: String,
    private val onDashboardModeChange: (DashboardMode) -> Unit,
    private val dashboardMode: DashboardMode,
    private val sessionStore: SessionStore,
    private val onLogout: () -> Unit,
    private val vm: MobileViewModel,
    private val groupCreateTrigger: MutableState<Int>,
    private val playlistCreateTrigger: MutableState<Int>,
    private val scheduleCreateTrigger: MutableState<Int>,
    private val unreadCount: MutableState<Int>,
    private val showNotifications: MutableState<Boolean>,
    private val showSubscription: MutableState<Boolean>,
    private val showPasswordDialog: MutableState<Boolean>,
    private val showSourceInput: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
    // The device-settings menu entry asks vm to refresh devices before it raises showSourceInput,
    // so the reload is requested before the input opens.
    TopAppBar(
        title = {
            // Dashboard title with mode switcher
            DeviceDashboardTitleBar(
                titleMenuExpanded,
                dashboardTitle,
                onDashboardModeChange
            )
        },
        actions = {
            when (dashboardMode) {
                // Devices mode has no create action, so only the profile menu is shown.
                DashboardMode.DEVICES -> {}
                DashboardMode.GROUPS -> {
                    // Incrementing gives every tap a new value (0 to 1, then 1 to 2), so a reader
                    // keyed on the counter reacts to each tap, where a flag already true would not
                    // change.
                    IconButton({ groupCreateTrigger.value += 1 }) { mainActivityLambda7() }
                }
                DashboardMode.PLAYLISTS -> {
                    IconButton({ playlistCreateTrigger.value += 1 }) { mainActivityLambda8() }
                }
                DashboardMode.SCHEDULES -> {
                    IconButton({ scheduleCreateTrigger.value += 1 }) { mainActivityLambda9() }
                }
            }
            ProfileMenuButton(
                sessionStore = sessionStore,
                unreadCount = unreadCount.value,
                onMenuNotifications = { showNotifications.value = true },
                onMenuSubscription = { showSubscription.value = true },
                onMenuChangePassword = { showPasswordDialog.value = true },
                onMenuLogout = onLogout,
                onMenuDeviceSettings = {
                    vm.refreshDevices()
                    showSourceInput.value = true
                }
            )
        },
        colors = galverexTopBarColors()
    )
    }
}
