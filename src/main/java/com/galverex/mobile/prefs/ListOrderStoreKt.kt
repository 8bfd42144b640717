@file:JvmName("ListOrderStoreKt")

package com.galverex.mobile.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

// A tiny preference key-value store backing ListOrderStore, which is the intended way to
// read or write these preferences.
internal val Context.listOrderDataStore: DataStore<Preferences> by preferencesDataStore(name = "list_order")
