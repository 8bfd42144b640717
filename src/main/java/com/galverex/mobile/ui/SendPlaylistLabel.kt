/*
 * Shows the send button label, which reads "Sending…" while the view model reports that a send is
 * in progress.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import kotlin.jvm.functions.Function3

private class SendPlaylistLabel(
    private val vm: PlaylistEditorViewModel,
) : Function3<RowScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // vm.sending is read on each call, so the text changes when the label is recomposed.
        Text(if (vm.sending) "Sending\u2026" else "Send to display")
    }
}
