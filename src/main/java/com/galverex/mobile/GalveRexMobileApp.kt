package com.galverex.mobile

import android.app.Application
import com.galverex.mobile.network.ConsoleConnection
import com.galverex.mobile.network.NetworkMonitor

/** Starts [NetworkMonitor] once before any Activity/Service exists. */
class GalveRexMobileApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Whenever the monitor invokes this callback, the console connection is asked to
        // reconnect.
        NetworkMonitor.start(this) {
            ConsoleConnection.requestReconnect()
        }
    }
}
