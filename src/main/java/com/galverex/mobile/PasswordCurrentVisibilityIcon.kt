/*
 * Draws the visibility icon of the current-password field. While the show-current flag is set it
 * shows the crossed-out eye labelled "Hide password", and otherwise the open eye labelled "Show
 * password". The flag is read through a helper at each composition.
 */
package com.galverex.mobile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("FunctionNaming")
internal class PasswordCurrentVisibilityIcon(
    private val showCurrent: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = Icon(
        imageVector = if (passwordFormShowCurrent(showCurrent)) {
            Icons.Filled.VisibilityOff
        } else {
            Icons.Filled.Visibility
        },
        contentDescription = if (passwordFormShowCurrent(
                showCurrent
            )
        ) {
            "Hide password"
        } else {
            "Show password"
        }
    )
}
