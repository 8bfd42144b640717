package com.galverex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import kotlin.jvm.functions.Function3

private class SavePlaylistLabel(
    private val vm: PlaylistEditorViewModel,
) : Function3<RowScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(RowScope: RowScope, `$composer`: Composer, `$changed`: Int) {
        // The label follows vm.saving, so the text switches while a save runs.
        Text(if (vm.saving) "Saving\u2026" else "Save playlist")
    }
}
