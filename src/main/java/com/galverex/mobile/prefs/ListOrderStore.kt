package com.galverex.mobile.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * Persists an ordered list of row ids under a preference key, stored as a comma-separated string.
 * The raw backing store is [listOrderDataStore]; callers use only the helpers below.
 */
object ListOrderStore {
    /** Persists [ids] as the new order for [key]. */
    suspend fun saveOrder(context: Context, key: String, ids: List<String>) {
        context.listOrderDataStore.edit { prefs ->
            prefs[stringPreferencesKey(key)] = ids.joinToString(",")
        }
    }

    /** The persisted order of ids for [key], empty when none was ever stored. */
    suspend fun loadOrder(context: Context, key: String): List<String> {
        val stored = context.listOrderDataStore.data.first()[stringPreferencesKey(key)]
        // Blank entries are dropped, so an empty saved list (stored as "") loads back as empty,
        // not as [""].
        return stored?.split(',')?.filter { it.isNotBlank() }.orEmpty()
    }

    /**
     * Reorders [items] by [order]: ids found in [order] first (in that order), the rest afterwards
     * in their original order. Items absent from the stored order are kept at the end.
     */
    fun <T> mergeOrder(items: List<T>, order: List<String>, idOf: (T) -> String): List<T> {
        if (order.isEmpty()) return items
        val byId = items.associateBy(idOf)
        val placed = ArrayList<T>()
        val seen = LinkedHashSet<String>()
        // Example: items a,b,c with order c,x,a give c,a,b; x is ignored.
        for (id in order) {
            val item = byId[id]
            if (item != null) {
                placed.add(item)
                seen += id
            }
        }
        for (item in items) {
            // When two items share an id, associateBy keeps only the last, so one of them is
            // placed and the others are dropped here.
            if (idOf(item) !in seen) placed.add(item)
        }
        return placed
    }
}
