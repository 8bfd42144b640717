/*
 * Shows the list of device groups and the detail screen of one group. GroupsListScreen reads the
 * stored group order through ListOrderStore and passes it to its view model's load. It then draws
 * GroupsListBody, either inside its own Scaffold or bare when embedded. The create, rename and
 * delete dialogs in GroupsListDialogs are driven by remembered state held in the screen. After a
 * drag move, or once createGroup calls back, the current id order of vm.groups is written under
 * the "groups" key. GroupDetailScreen keys its view model by groupId and drives two dialogs: one
 * edits which displays belong to the group, the other picks a playlist to send to them.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.DeviceGroupSummaryDto
import com.galverex.mobile.network.GroupPlaylistOptionDto
import com.galverex.mobile.prefs.ListOrderStore
import kotlinx.coroutines.launch

/**
 * Both modes compose the same dialogs. An embedded list has no top bar with an add button, so a
 * parent opens the create dialog by raising createTrigger.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupsListScreen(
    onBack: () -> Unit,
    onOpenGroup: (DeviceGroupSummaryDto) -> Unit,
    embedded: Boolean = false,
    createTrigger: Int = 0,
) {
    // The client is remembered, so recompositions keep one instance, and the view model factory is
    // built from it.
    val api = remember { ApiClient.create() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // viewModel returns the instance already held by the current owner when there is one, so the
    // factory is used only for the first creation and the loaded groups survive recomposition.
    val vm: GroupsListViewModel = viewModel(
        factory = GroupsListViewModel.factory(api),
    )

    var showCreate by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    // menuFor names the group whose row menu is open, and null means no menu. deleteTarget and
    // renameTarget work the same way: each dialog shows while its target is non-null.
    var menuFor by remember { mutableStateOf<DeviceGroupSummaryDto?>(null) }
    var deleteTarget by remember { mutableStateOf<DeviceGroupSummaryDto?>(null) }
    var renameTarget by remember { mutableStateOf<DeviceGroupSummaryDto?>(null) }
    // renameName is the editable text. It is seeded from the group's current name when the row
    // menu starts a rename.
    var renameName by remember { mutableStateOf("") }

    // Keyed on createTrigger, this runs again only when the value changes. The default 0, or any
    // value not above 0, never opens the dialog, so a parent raises it, e.g. from 0 to 1. Closing
    // the dialog does not reset the counter, so the same value will not reopen it.
    LaunchedEffect(createTrigger) {
        if (createTrigger > 0) showCreate = true
    }

    // Runs once while the screen stays composed. The stored order is read first so that load
    // receives it together with the request for groups.
    LaunchedEffect(Unit) {
        val order = ListOrderStore.loadOrder(context, "groups")
        vm.load(order)
    }

    // Kept as a composable lambda so the same body can be placed inside the Scaffold or directly,
    // with one argument list.
    val listBody = @Composable {
        GroupsListBody(
            vm = vm,
            menuFor = menuFor,
            onMenuFor = { menuFor = it },
            onDeleteTarget = { deleteTarget = it },
            onRenameTarget = {
                renameTarget = it
                renameName = it.name
            },
            onOpenGroup = onOpenGroup,
            onMove = { from, to ->
                vm.moveGroup(from, to)
                scope.launch {
                    // The ids are read after moveGroup has returned, so they reflect whatever
                    // order it left in vm.groups. The write runs in the screen's coroutine scope,
                    // not inside the gesture callback.
                    ListOrderStore.saveOrder(context, "groups", vm.groups.map { it.id })
                }
            },
        )
    }

    // When embedded, no Scaffold or top bar is drawn, so the caller supplies any back or create
    // controls.
    if (!embedded) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Groups") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                        }
                    },
                    actions = {
                        IconButton(onClick = { showCreate = true }) {
                            Icon(
                                Icons.Filled.Add,
                                contentDescription = "Create group",
                            )
                        }
                    },
                    colors = galverexTopBarColors(),
                )
            },
        ) { padding ->
            Column(modifier = Modifier.padding(padding).fillMaxSize()) {
                listBody()
            }
        }
    } else {
        listBody()
    }

    // Composed outside the if/else, so the dialogs work in both modes.
    GroupsListDialogs(
        vm = vm,
        showCreate = showCreate,
        onShowCreate = { showCreate = it },
        newName = newName,
        onNewName = { newName = it },
        deleteTarget = deleteTarget,
        onDeleteTarget = { deleteTarget = it },
        renameTarget = renameTarget,
        onRenameTarget = { renameTarget = it },
        renameName = renameName,
        onRenameName = { renameName = it },
        onOpenGroup = onOpenGroup,
        onPersistOrder = {
            scope.launch {
                // Called from the create callback, so the stored order picks up the new group in
                // whatever position vm.groups now holds it.
                ListOrderStore.saveOrder(context, "groups", vm.groups.map { it.id })
            }
        },
    )
}

/**
 * Shows any error text first, then one of three states: a spinner, an empty message, or the
 * reorderable list. An error that arrives while groups are cached therefore appears above the
 * still-visible list.
 */
@Composable
internal fun GroupsListBody(
    vm: GroupsListViewModel,
    menuFor: DeviceGroupSummaryDto?,
    onMenuFor: (DeviceGroupSummaryDto?) -> Unit,
    onDeleteTarget: (DeviceGroupSummaryDto) -> Unit,
    onRenameTarget: (DeviceGroupSummaryDto) -> Unit,
    onOpenGroup: (DeviceGroupSummaryDto) -> Unit,
    onMove: (Int, Int) -> Unit,
) {
            vm.error?.let { err ->
                Text(
                    text = err,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(12.dp),
                )
            }

            when {
                // A load that runs while groups are already present falls through to the list, so
                // a refresh keeps the old rows instead of replacing them with a spinner.
                vm.loading && vm.groups.isEmpty() ->
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                // Also reached when loading ends with an error and no groups, so the error text
                // sits above this message.
                vm.groups.isEmpty() ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            text = "No groups yet",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = "Create a group and add displays to send one playlist to all.",
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                else ->
                    ReorderableLazyColumn(
                        items = vm.groups,
                        onMove = onMove,
                        key = { it.id },
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) { g, dragModifier, _ ->
                        Card(modifier = Modifier.fillMaxWidth().then(dragModifier)) {
                            // dragModifier is chained onto the Card, so the whole card acts as the
                            // drag surface. GroupsListBodyGroupRow returns a function, which is
                            // invoked with the Card's content scope as this.
                            GroupsListBodyGroupRow(
                                group = g,
                                onOpenGroup = onOpenGroup,
                                menuFor = menuFor,
                                onMenuFor = onMenuFor,
                                onRenameTarget = onRenameTarget,
                                onDeleteTarget = onDeleteTarget,
                            )(this)
                        }
                    }
            }
}

/**
 * Each dialog appears only while its state asks for it. All state belongs to the caller and
 * changes only through these callbacks.
 */
@Composable
private fun GroupsListDialogs(
    vm: GroupsListViewModel,
    showCreate: Boolean,
    onShowCreate: (Boolean) -> Unit,
    newName: String,
    onNewName: (String) -> Unit,
    deleteTarget: DeviceGroupSummaryDto?,
    onDeleteTarget: (DeviceGroupSummaryDto?) -> Unit,
    renameTarget: DeviceGroupSummaryDto?,
    onRenameTarget: (DeviceGroupSummaryDto?) -> Unit,
    renameName: String,
    onRenameName: (String) -> Unit,
    onOpenGroup: (DeviceGroupSummaryDto) -> Unit,
    onPersistOrder: () -> Unit,
) {
    if (showCreate) {
        // Outside taps and back presses are ignored while vm.creating is true, so the dialog
        // cannot vanish during a create request. Cancel is disabled for the same reason.
        AlertDialog(
            onDismissRequest = { if (!vm.creating) onShowCreate(false) },
            title = { Text("Create group") },
            text = {
                OutlinedTextField(
                    value = newName,
                    onValueChange = onNewName,
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (newName.isBlank()) return@TextButton
                        vm.createGroup(newName) { created ->
                            onShowCreate(false)
                            // The field is cleared so that the next create starts empty.
                            onNewName("")
                            onPersistOrder()
                            // The created group is opened last, after the dialog state is reset,
                            // so a return to the list finds no create dialog open.
                            onOpenGroup(created)
                        }
                    },
                    enabled = !vm.creating && newName.isNotBlank(),
                ) {
                    // The label builder returns a function that is applied with the button's row
                    // scope as this.
                    GroupsListCreateButtonLabel(vm)(this)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { onShowCreate(false) },
                    enabled = !vm.creating,
                ) { Text("Cancel") }
            },
        )
    }

    // This dialog closes right after deleteGroup is called, without waiting. Create and rename
    // instead close from their view model callbacks.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { onDeleteTarget(null) },
            title = { Text("Delete group") },
            text = { Text("Delete \"${target.name}\"? Displays are not removed.") },
            confirmButton = {
                TextButton(onClick = {
                    vm.deleteGroup(target.id)
                    onDeleteTarget(null)
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { onDeleteTarget(null) }) { Text("Cancel") }
            },
        )
    }

    // As with create, the dialog closes only from renameGroup's callback. The blank check repeats
    // the test on the button's enabled state.
    renameTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { if (!vm.creating) onRenameTarget(null) },
            title = { Text("Rename group") },
            text = {
                OutlinedTextField(
                    value = renameName,
                    onValueChange = onRenameName,
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (renameName.isBlank()) return@TextButton
                        vm.renameGroup(target.id, renameName) {
                            // Both the target and the text are cleared. A later rename is seeded
                            // again from the row menu's callback in GroupsListScreen.
                            onRenameTarget(null)
                            onRenameName("")
                        }
                    },
                    enabled = !vm.creating && renameName.isNotBlank(),
                ) {
                    GroupsSaveButtonText(vm)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { onRenameTarget(null) },
                    enabled = !vm.creating,
                ) { Text("Cancel") }
            },
        )
    }
}

/**
 * The view model is keyed by groupId, so each group gets its own instance and opening another
 * group does not reuse this one's state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupDetailScreen(
    groupId: String,
    onBack: () -> Unit,
    onOpenMember: (DeviceDto) -> Unit,
) {
    val context = LocalContext.current
    val api = remember { ApiClient.create() }
    val vm: GroupDetailViewModel = viewModel(
        key = groupId,
        factory = GroupDetailViewModel.factory(api, groupId),
    )
    // Each flag opens one of the two dialogs below. GroupDetailContent changes them only through
    // the callbacks passed to it.
    var showDevices by remember { mutableStateOf(false) }
    var showSendDialog by remember { mutableStateOf(false) }
    // Kept outside the dialog; the "Send playlist" button clears it before each opening.
    var selectedPlaylistId by remember { mutableStateOf<String?>(null) }
    // Ids of the displays checked in the devices dialog. Being a Set, it holds each id at most
    // once before it is sent as a list.
    var selectedDeviceIds by remember { mutableStateOf(emptySet<String>()) }

    // Selection is reset to the group's current members every time detail changes and each time the
    // devices dialog opens or closes, so a cancelled edit is not kept. A detail reload while the
    // dialog is open overwrites unsaved checks. A null detail gives an empty set.
    LaunchedEffect(vm.detail, showDevices) {
        selectedDeviceIds = vm.detail?.devices?.map { it.id }?.toSet() ?: emptySet()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        vm.detail?.name ?: "Group",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                colors = galverexTopBarColors(),
            )
        },
    ) { padding ->
        GroupDetailContent(
            padding = padding,
            vm = vm,
            onOpenDevice = onOpenMember,
            showDevices = showDevices,
            onShowDevices = { showDevices = it },
            selectedPlaylistId = selectedPlaylistId,
            onSelectPlaylist = { selectedPlaylistId = it },
            showSendDialog = showSendDialog,
            onShowSendDialog = { showSendDialog = it },
        )
    }

    if (showDevices) {
        // Outside taps, back presses and Cancel do nothing while vm.saving is true. Once opened,
        // the dialog closes on Cancel or from saveDevices' callback.
        AlertDialog(
            onDismissRequest = { if (!vm.saving) showDevices = false },
            title = { Text("Displays in group") },
            text = {
                LazyColumn {
                    // Every entry of vm.allDevices gets a row. Each row receives the whole
                    // selected set and hands back a replacement set.
                    items(vm.allDevices) { device ->
                        DeviceSelectRow(
                            device = device,
                            selectedDeviceIds = selectedDeviceIds,
                            onUpdateSelection = { selectedDeviceIds = it },
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.saveDevices(selectedDeviceIds.toList()) {
                            // Setting showDevices to false restarts the selection effect above,
                            // which resets the set to the members in vm.detail.
                            showDevices = false
                        }
                    },
                    enabled = !vm.saving,
                ) {
                    SaveDevicesLabel(vm)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDevices = false },
                    enabled = !vm.saving,
                ) { Text("Cancel") }
            },
        )
    }

    // The body checks in this order: playlists still loading, a group with no displays, no
    // playlists, and finally the list. A group without displays therefore shows its message even
    // when playlists exist, but only after loading is over.
    if (showSendDialog) {
        // Falls back to "group" when detail has not loaded. The name is passed to the confirm
        // step.
        val groupName = vm.detail?.name ?: "group"
        AlertDialog(
            onDismissRequest = { if (!vm.sending) showSendDialog = false },
            title = { Text("Send playlist") },
            text = {
                when {
                    vm.loadingPlaylists ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            CircularProgressIndicator()
                        }
                    // isNullOrEmpty covers both a missing detail and an empty member list, and the
                    // same text is shown for both.
                    vm.detail?.devices.isNullOrEmpty() ->
                        Text(
                            "This group has no displays yet. Add them with Manage displays first.",
                        )
                    vm.playlists.isEmpty() ->
                        Text(
                            "No playlists with media yet. Create one in My Playlists and add photos or videos.",
                        )
                    else ->
                        LazyColumn {
                            items(vm.playlists) { playlist ->
                                PlaylistPickRow(
                                    playlist = playlist,
                                    selectedPlaylistId = selectedPlaylistId,
                                    onSelectPlaylist = { selectedPlaylistId = it },
                                )
                            }
                        }
                }
            },
            confirmButton = {
                SendPlaylistConfirm(
                    vm = vm,
                    context = context,
                    selectedPlaylistId = selectedPlaylistId,
                    groupName = groupName,
                    onDismiss = { showSendDialog = false },
                )
            },
            dismissButton = {
                SendPlaylistDismiss(vm = vm, onDismiss = { showSendDialog = false })
            },
        )
    }
}

@Composable
private fun SaveDevicesLabel(vm: GroupDetailViewModel) {
    // Label follows vm.saving so the button shows progress while the members are saved.
    Text(if (vm.saving) "Saving…" else "Save")
}

/**
 * One playlist option of the send dialog: a tap on the row or on its radio button selects it.
 * The line below the name holds the space name, when there is one, and the item count.
 */
@Composable
private fun PlaylistPickRow(
    playlist: GroupPlaylistOptionDto,
    selectedPlaylistId: String?,
    onSelectPlaylist: (String?) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelectPlaylist(playlist.playlistId) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection is a plain id comparison, so a null selectedPlaylistId, or an id absent from
        // vm.playlists, leaves every radio unselected.
        RadioButton(
            selected = selectedPlaylistId == playlist.playlistId,
            onClick = { onSelectPlaylist(playlist.playlistId) },
        )
        Column(modifier = Modifier.padding(start = 4.dp)) {
            Text(text = playlist.playlistName, style = MaterialTheme.typography.bodyLarge)
            // With spaceName "Lobby" the line starts with "Lobby · " followed by plural's text for
            // itemCount and "item". With no space name the prefix is empty and only the count text
            // is shown.
            Text(
                text = (playlist.spaceName?.let { "$it · " } ?: "") + plural(playlist.itemCount, "item"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun SendPlaylistDismiss(vm: GroupDetailViewModel, onDismiss: () -> Unit) {
    // Closes the playlist chooser; disabled while sending.
    TextButton(onClick = onDismiss, enabled = !vm.sending) { Text("Cancel") }
}
