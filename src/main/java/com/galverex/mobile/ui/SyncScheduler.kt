package com.galverex.mobile.ui

import android.content.Context
import com.galverex.mobile.network.DataWarmup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Starts a data sync outside the regular 10-minute warm-up, e.g. right after a display is added. */
object SyncScheduler {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The parts a new display changes. */
    private val AFTER_ADD = setOf(DataWarmup.Part.DEVICES, DataWarmup.Part.SUBSCRIPTION, DataWarmup.Part.STORAGE)

    /** Returns at once; the sync runs in the background and a failure is left to the next round. */
    fun syncNow(context: Context) {
        val app = context.applicationContext
        scope.launch { runCatching { DataWarmup.runForApp(app, AFTER_ADD) } }
    }
}
