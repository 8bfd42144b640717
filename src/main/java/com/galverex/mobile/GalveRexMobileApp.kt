/*
 * Application entry point that sets up the offline cache first, then starts network monitoring,
 * whose callback asks the console connection to reconnect.
 */
package com.galverex.mobile

import android.app.Application
import com.galverex.mobile.network.ConsoleConnection
import com.galverex.mobile.network.NetworkMonitor
import com.galverex.mobile.network.OfflineCache

/** Starts [NetworkMonitor] once before any Activity/Service exists. */
class GalveRexMobileApp : Application() {
    override fun onCreate() {
        super.onCreate()
        OfflineCache.init(this)
        NetworkMonitor.start(this) {
            ConsoleConnection.requestReconnect()
        }
    }
}
