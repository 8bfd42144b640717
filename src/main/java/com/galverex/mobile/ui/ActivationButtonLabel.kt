/*
 * Labels the activation button "Change request" when the device already has an open request, and
 * "Request activation" otherwise.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galverex.mobile.network.DisplayActivationDto

@Composable
private fun RowScope.ActivationButtonLabel(
    dto: DisplayActivationDto,
) {
    Text(if (dto.openRequest != null) "Change request" else "Request activation")
}
