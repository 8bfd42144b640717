/*
 * Connects the group list body to hoisted screen state: menu, delete and rename callbacks write
 * into the state holders, and the move callback reorders the view model, then saves the new id
 * order in a coroutine.
 */
package com.galverex.mobile.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galverex.mobile.network.DeviceGroupSummaryDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun GroupsListContent(
    vm: GroupsListViewModel,
    onOpenGroup: (DeviceGroupSummaryDto) -> Unit,
    scope: CoroutineScope,
    context: Context,
    menuFor: MutableState<DeviceGroupSummaryDto?>,
    deleteTarget: MutableState<DeviceGroupSummaryDto?>,
    renameTarget: MutableState<DeviceGroupSummaryDto?>,
    renameName: MutableState<String>
) {
    GroupsListBody(
        vm,
        menuFor.value,
        remember { { menuFor.value = it } },
        remember { { deleteTarget.value = it } },
        remember { { renameTarget.value = it; renameName.value = it.name } },
        onOpenGroup,
        remember(vm, scope, context) {
            { from: Int, to: Int ->
                vm.moveGroup(from, to)
                // Persist the new order after each move
                scope.launch { saveMovedGroupOrder(context, vm) }
            }
        }
    )
}
