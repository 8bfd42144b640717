/*
 * Draws an add icon button inside a row that opens the create flow by setting the shared flag to
 * true.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun RowScope.GroupsCreateButton(showCreate: MutableState<Boolean>) {
    // remember without keys keeps the first click lambda for as long as this composable stays in
    // the composition.
    IconButton(onClick = remember { { showCreate.value = true } }) { Icon(Icons.Default.Add, contentDescription = "Create") }
}
