/*
 * Draws the visibility icon of the new-password field from the show-new flag. It shows a
 * crossed-out eye labelled "Hide password" while the flag is set, and an open eye labelled "Show
 * password" otherwise.
 */
package com.galverex.mobile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("FunctionNaming")
internal class PasswordNewVisibilityIcon(private val showNew: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() = Icon(
        imageVector = if (passwordFormShowNew(showNew)) {
            Icons.Filled.VisibilityOff
        } else {
            Icons.Filled.Visibility
        },
        contentDescription = if (passwordFormShowNew(showNew)) "Hide password" else "Show password"
    )
}
