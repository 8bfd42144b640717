/*
 * Stores the group ids, in current list order, under the groups key of ListOrderStore.
 */
package com.galverex.mobile.ui

import android.content.Context
import com.galverex.mobile.prefs.ListOrderStore

private suspend fun saveGroupOrder(context: Context, vm: GroupsListViewModel) {
    ListOrderStore.saveOrder(context, "groups", vm.groups.map { it.id })
}
