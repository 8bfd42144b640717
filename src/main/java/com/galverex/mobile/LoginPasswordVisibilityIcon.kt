/*
 * Draws the trailing icon of the login password field. Both the icon and its accessibility label
 * come from the shared show-password flag, which is read through a helper each time the icon
 * composes.
 */
package com.galverex.mobile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("FunctionNaming")
internal class LoginPasswordVisibilityIcon(private val showPassword: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() = Icon(
        imageVector = if (loginScreenShowPassword(showPassword)) {
            // The crossed-out eye appears while the password is visible, offering to hide it, and
            // the label follows the same flag.
            Icons.Filled.VisibilityOff
        } else {
            Icons.Filled.Visibility
        },
        contentDescription = if (loginScreenShowPassword(showPassword)) "Hide password" else "Show password",
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
