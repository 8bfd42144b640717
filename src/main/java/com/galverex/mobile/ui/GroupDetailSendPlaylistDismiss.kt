/*
 * Draws a TextButton whose click sets the shared showChoosePlaylist state to false, with the
 * button's content taken from lambda21.
 */
package com.galverex.mobile.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class GroupDetailSendPlaylistDismiss(private val vm: GroupDetailViewModel, private val showChoosePlaylist: MutableState<Boolean>) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        // The body is skipped when the low two bits of changed equal 2 and the composer reports
        // skipping. Past this check the composer must not be null.
        if ((changed and 0x3) == 2 && composer!!.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1471792144,
                changed,
                -1,
                "com.galverex.mobile.ui.GroupDetailScreen.<anonymous> (GroupsFlow.kt:737)"
            )
        }
        composer!!.startReplaceGroup(913666285)
        var onDismiss: Any? = composer.rememberedValue()
        // The click lambda is built once, when the slot is still empty on first composition, and
        // then reused. Because it captures showChoosePlaylist, a different state object passed in
        // later is never used by it.
        if (onDismiss === Composer.Empty) {
            onDismiss = { showChoosePlaylist.value = false }
            composer.updateRememberedValue(onDismiss)
        }
        composer.endReplaceGroup()
        // Closes the playlist chooser; disabled while sending.
        TextButton(
            onClick = onDismiss as () -> Unit,
            enabled = !vm.sending,
            content = lambda21
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
