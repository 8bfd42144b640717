/*
 * Keeps reconnect callbacks and runs each one when requestReconnect is called.
 */
package com.galverex.mobile.network

import java.util.concurrent.CopyOnWriteArrayList

/** Notifie les écouteurs inscrits lorsqu'une reconnexion est demandée. */
object ConsoleConnection {
  private val listeners = CopyOnWriteArrayList<() -> Unit>()

  fun addListener(listener: () -> Unit) {
    listeners.add(listener)
  }

  fun removeListener(listener: () -> Unit) {
    listeners.remove(listener)
  }

  fun requestReconnect() {
    for (listener in listeners) {
      // Exceptions are swallowed so one failure doesn't stop the rest.
      runCatching { listener.invoke() }
    }
  }
}
