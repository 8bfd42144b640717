/*
 * Button label: a progress message while vm.sending is true, otherwise the send prompt naming the
 * group.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SendButtonLabel(
    vm: GroupDetailViewModel,
    groupName: String,
) {
    Text(text = if (vm.sending) "Sending…" else "Send to $groupName")
}
