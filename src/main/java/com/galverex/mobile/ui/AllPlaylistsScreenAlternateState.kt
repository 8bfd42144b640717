/*
 * Wraps reads and writes of Compose state holders for the all-playlists screen in small functions,
 * and adds two actions: starting an entry's playlist on a chosen device, and saving the list's
 * order in the background.
 */
package com.galverex.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.prefs.ListOrderStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun showReorderModalOf(showReorderModal: MutableState<Boolean>): Boolean = showReorderModal.value
/**
 * Assigning to value notifies Compose, so any composition that read this state is recomposed.
 */
internal fun setShowReorderModal(showReorderModal: MutableState<Boolean>, value: Boolean) {
    showReorderModal.value = value
}
private fun selectedTabOf(selectedTab: MutableState<String>): String = selectedTab.value
private fun playPromptForOf(playPromptFor: MutableState<AggregatedPlaylistEntry?>): AggregatedPlaylistEntry? =
        playPromptFor.value
internal fun textOf(textState: MutableState<String>): String = textState.value
private fun deletePromptForOf(deletePromptFor: MutableState<AggregatedPlaylistEntry?>): AggregatedPlaylistEntry? =
        deletePromptFor.value
/**
 * Returns null when no entry is held, so callers must handle that case.
 */
internal fun entryOf(entryState: MutableState<AggregatedPlaylistEntry?>): AggregatedPlaylistEntry? =
        entryState.value
private fun editPromptForOf(editPromptFor: MutableState<AggregatedPlaylistEntry?>): AggregatedPlaylistEntry? =
        editPromptFor.value

/** Plays the entry's playlist on the picked device and clears the prompt state once done. */
private fun playOnPickedDevice(model: AllPlaylistsViewModel,
        entry: AggregatedPlaylistEntry,
        playPromptFor: MutableState<AggregatedPlaylistEntry?>, picked: DeviceDto) {
    // The lambda runs only when playPlaylist invokes its completion callback, so the prompt state
    // stays unchanged until then.
    model.playPlaylist(picked, entry.playlist.id) { allPlaylistsScreenLambda23(playPromptFor, null) }
}

/**
 * Persists [ids] as the saved order for the all-playlists list, launched in [scope].
 */
internal fun allPlaylistsScreenPersistOrder(
        scope: CoroutineScope,
        context: Context,
        ids: List<String>
) {
    // launch returns at once, so the save finishes after this function returns and may be
    // cancelled with scope; "all_playlists" must match the key used when the order is read back.
    scope.launch { ListOrderStore.saveOrder(context, "all_playlists", ids) }
}
