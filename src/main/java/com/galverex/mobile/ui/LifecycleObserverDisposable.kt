/*
 * Removes the given observer from its lifecycle when the Compose effect that returned this object
 * is disposed.
 */
package com.galverex.mobile.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose(): Unit {
        lifecycle.removeObserver(observer)
    }
}
