/*
 * Unregisters a console listener from ConsoleConnection when the Compose DisposableEffect that
 * returned this object is disposed.
 */
package com.galverex.mobile

import androidx.compose.runtime.DisposableEffectResult
import com.galverex.mobile.network.ConsoleConnection

internal class ConsoleListenerDisposable(private val listener: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        ConsoleConnection.removeListener(listener)
    }
}
