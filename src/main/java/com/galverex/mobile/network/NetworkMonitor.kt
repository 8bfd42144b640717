package com.galverex.mobile.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/** Watches connectivity and calls back each time a network comes (back) up. */
object NetworkMonitor {
    fun start(context: Context, onReconnect: () -> Unit) {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onReconnect()
        })
    }
}
