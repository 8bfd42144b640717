/*
 * Draws one playlist entry as a clickable row with a thumbnail, the entry's name, a status line
 * and an optional option summary, followed by an upload spinner or an action menu. The class holds
 * the entry, the view model and state holders owned by the caller. Clicks and menu actions only
 * write this entry into those holders or call view-model methods. PlaylistEntryCardContent builds
 * a card and runs its Content extension inside the caller's ColumnScope.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * previewEntry, durationTarget and animateTarget each receive this entry when their action fires.
 * The two draft holders are seeded just before animateTarget is set.
 */
class PlaylistEntryCard(
    private val entry: PlaylistMediaEntry,
    private val previewEntry: MutableState<PlaylistMediaEntry?>,
    private val vm: PlaylistEditorViewModel,
    private val durationTarget: MutableState<PlaylistMediaEntry?>,
    private val draftItemTransitionType: MutableState<String>,
    private val draftItemTransitionDuration: MutableState<Float>,
    private val animateTarget: MutableState<PlaylistMediaEntry?>
) {
    // Body of the card that shows one playlist entry.
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                modifier = Modifier.clickable(enabled = !entry.uploading) {
                    previewEntry.value = entry
                },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The video flag is a case-insensitive match on mediaType, so "VIDEO" and "Video"
                // both count.
                MediaThumbnail(entry.uri, entry.thumbnailUrl, entry.mediaType.equals("video", ignoreCase = true), entry.animated)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(entry.displayName, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        when {
                            // Branch order matters: waiting only shows together with uploading. An
                            // entry that is waiting but not uploading falls through to the mediaId
                            // checks.
                            entry.uploading && entry.waiting -> "Waiting to upload…"
                            entry.uploading -> "Uploading…"
                            // Without a mediaId, error text wins. Otherwise a local uri reads "Not
                            // saved yet" and no uri reads "Saved". For example, mediaId null,
                            // error null and uri null gives "Saved".
                            entry.mediaId == null -> entry.error ?: if (entry.uri != null) "Not saved yet" else "Saved"
                            else -> "Saved"
                        },
                        color = if (entry.error != null) {
                            // The error colour applies whenever error is set, even if mediaId is
                            // present and the text reads "Saved".
                            MaterialTheme.colorScheme.error
                        } else if (entry.mediaId != null) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                    val optionSummary = mediaOptionSummary(entry)
                    // The summary line is only added when the summary has non-whitespace text.
                    if (optionSummary.isNotBlank()) {
                        Text(
                            optionSummary,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // While uploading, the spinner replaces the menu, so delete, mute and the other
                // actions are unreachable. The outline colour marks entries still waiting.
                if (entry.uploading) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(8.dp).size(28.dp),
                        strokeWidth = 3.dp,
                        color = if (entry.waiting) {
                            MaterialTheme.colorScheme.outline
                        } else {
                            MaterialTheme.colorScheme.primary
                        }
                    )
                } else {
                    // The mute and fit toggles send the negation of the value read at this
                    // composition. The animate action seeds 0.5 seconds when the type is "none";
                    // otherwise it passes the stored duration through normalizeTransitionDuration.
                    MediaItemMenu(
                        entry = entry,
                        onDelete = { vm.removeEntry(entry) },
                        onDuration = { durationTarget.value = entry },
                        onMute = { vm.setMuted(entry, !entry.muted) },
                        onFitToScreen = { vm.setFitToScreen(entry, !entry.fitToScreen) },
                        onAnimate = {
                            draftItemTransitionType.value = entry.transitionType
                            draftItemTransitionDuration.value =
                                if (entry.transitionType == "none") 0.5f
                                else normalizeTransitionDuration(entry.transitionType, entry.transitionDurationSeconds)
                            animateTarget.value = entry
                        }
                    )
                }
            }
        }
    }
}

/** The body of one entry's card, drawn by [PlaylistEntryCard]. */
@Composable
fun ColumnScope.PlaylistEntryCardContent(
    entry: PlaylistMediaEntry,
    previewEntry: MutableState<PlaylistMediaEntry?>,
    vm: PlaylistEditorViewModel,
    durationTarget: MutableState<PlaylistMediaEntry?>,
    draftItemTransitionType: MutableState<String>,
    draftItemTransitionDuration: MutableState<Float>,
    animateTarget: MutableState<PlaylistMediaEntry?>,
) {
    // with() makes the card the dispatch receiver, while this function's ColumnScope serves as the
    // extension receiver that Content needs.
    with(PlaylistEntryCard(entry, previewEntry, vm, durationTarget, draftItemTransitionType, draftItemTransitionDuration, animateTarget)) {
        Content()
    }
}
