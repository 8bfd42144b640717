/*
 * Draws the Apply button of the transition dialog. A click passes the draft type and duration to
 * the view model, along with a callback that hides the dialog.
 */
package com.galverex.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class TransitionApplyButton(
    private val vm: PlaylistEditorViewModel,
    private val draftTransitionType: MutableState<String>,
    private val draftTransitionDuration: MutableState<Float>,
    private val showTransitionDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Draft values are read when the click happens, not when the button is composed, so the
        // latest edits are applied.
        TextButton(onClick = {
            val type = draftTransitionType.value
            val duration = draftTransitionDuration.value
            vm.applyTransition(type, duration) { showTransitionDialog.value = false }
        }, enabled = !vm.savingTransition) {
            Text(if (vm.savingTransition) "Saving\u2026" else "Apply")
        }
    }
}
