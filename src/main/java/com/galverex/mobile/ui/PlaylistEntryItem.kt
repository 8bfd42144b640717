/*
 * Draws one playlist entry as a full-width card whose body comes from PlaylistEntryCardContent,
 * handing it the shared preview, duration, transition-draft and animation states. setSendChoices
 * is a separate helper that replaces the send-choices state value.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.galverex.mobile.network.DeviceDto

/**
 * Holds the shared states, so each call for a list item needs only the entry and its drag
 * modifier.
 */
private class PlaylistEntryItem(
    private val previewEntry: MutableState<PlaylistMediaEntry?>,
    private val vm: PlaylistEditorViewModel,
    private val durationTarget: MutableState<PlaylistMediaEntry?>,
    private val draftItemTransitionType: MutableState<String>,
    private val draftItemTransitionDuration: MutableState<Float>,
    private val animateTarget: MutableState<PlaylistMediaEntry?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        entry: PlaylistMediaEntry,
        dragModifier: Modifier,
    ) {
        // The caller's drag modifier is chained after fillMaxWidth, so it applies to the whole
        // card.
        Card(modifier = Modifier.fillMaxWidth().then(dragModifier)) {
            PlaylistEntryCardContent(entry, previewEntry, vm, durationTarget, draftItemTransitionType, draftItemTransitionDuration, animateTarget)
        }
    }
}

/**
 * Writing the state value makes composables that read sendChoices recompose. A null value is what
 * a failed load leaves.
 */
internal fun setSendChoices(sendChoices: MutableState<List<DeviceDto>?>, value: List<DeviceDto>?) {
    sendChoices.value = value
}
