package com.galverex.mobile.ui

import com.galverex.mobile.network.StorageInfoDto

/** Holds the most recently captured account storage usage; null until it is set. */
internal object LastStorage {
    @Volatile var info: StorageInfoDto? = null
}
