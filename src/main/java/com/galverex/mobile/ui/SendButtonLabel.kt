package com.galverex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class SendButtonLabel(
    private val vm: GroupDetailViewModel,
    private val groupName: String,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        // Reading vm.sending here recomposes the label when a send starts or ends.
        Text(text = if (vm.sending) "Sending…" else "Send to $groupName")
    }
}
