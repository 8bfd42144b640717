/*
 * Saves the group ids in their current list order under the groups key after a move.
 */
package com.galverex.mobile.ui

import android.content.Context
import com.galverex.mobile.prefs.ListOrderStore

internal suspend fun saveMovedGroupOrder(context: Context, vm: GroupsListViewModel) {
    ListOrderStore.saveOrder(context, "groups", vm.groups.map { it.id })
}
