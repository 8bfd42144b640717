/*
 * Renders one playlist option of a lazy list as a full-width clickable row holding a radio button
 * and a two-line text column, where the slot index picks the GroupPlaylistOptionDto from items.
 * The row click and the radio click each run an action built from the playlist and the shared
 * selectedPlaylistId state. Each action is kept in its own remembered slot and rebuilt only when
 * the playlist changes. The radio shows as selected when that state's value equals the playlist's
 * playlistId, so this one state ties every row of the list together. The row and the column are UI
 * nodes that are opened and closed in strict nesting order.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp
import com.galverex.mobile.network.GroupPlaylistOptionDto
import kotlin.jvm.internal.Lambda

class GroupDetailPlaylistItem(private val items: List<GroupPlaylistOptionDto>?, private val selectedPlaylistId: MutableState<String?>?) : Lambda<Unit>(4), Function4<LazyItemScope?, Int, Composer?, Int, Unit> {
    override fun invoke(scope: LazyItemScope?, index: Int, composer: Composer?, changed: Int) {
        var dirty = changed
        sourceInformation(composer!!, "C152@7074L22:LazyDsl.kt#428nma")
        // When the caller leaves the scope bits of changed at zero, the composer is asked, and
        // dirty records 4 if the scope changed or 2 if it is the same.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // The index bits follow the same rule: 32 if it changed and 16 if it is the same. For
        // example, an item slot whose index moves from 3 to 4 records 32.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The item is skipped only when scope gives 2, index gives 16, bit 0x80 came set in
        // changed and bit 0 is clear (2 + 16 + 128 = 146), and the composer also reports skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // Throws if items is null or if index is outside its range.
        val playlist = items!!.get(index)
        composer.startReplaceGroup(360756244)
        val fillModifier = Modifier.fillMaxWidth()
        composer.startReplaceGroup(981472214)
        val playlistChanged = composer.changed(playlist)
        var clickAction = composer.rememberedValue()
        // Only the playlist is compared, so a different selectedPlaylistId object passed with the
        // same playlist keeps the action that was built earlier; on first composition the slot is
        // empty and the action is always built.
        if (playlistChanged || clickAction === Composer.Empty) {
            clickAction = PlaylistClickAction(playlist, selectedPlaylistId)
            composer.updateRememberedValue(clickAction)
        }
        composer.endReplaceGroup()
        val clickableModifier = fillModifier.clickable(onClick = clickAction as () -> Unit)
        // Selectable row: radio button, then the playlist name above a space / item-count line.
        val paddedModifier = clickableModifier.padding(vertical = Dp(4.toFloat()))
        val centerVertically = Alignment.CenterVertically
        sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
        // Children are placed from the start and centered vertically, so the radio button lines up
        // with the middle of the two text lines.
        val rowPolicy = rowMeasurePolicy(Arrangement.Start, centerVertically)
        sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
        // The key hash, the composition locals and the materialized modifier are read before the
        // node is started, so they describe this position in the composition.
        val rowKeyHash = composer.compoundKeyHash
        val rowLocalMap = composer.currentCompositionLocalMap
        val rowMaterializedModifier = composer.materialize(paddedModifier)
        val rowConstructor = ComposeUiNode.Constructor
        sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
        // Stops with an error if the composer's applier is not an Applier.
        if (composer.applier !is Applier<*>) {
            invalidApplier()
        }
        composer.startReusableNode()
        // A new node is created only while inserting; on later compositions the existing node is
        // reused.
        if (composer.inserting) {
            composer.createNode(rowConstructor)
        } else {
            composer.useNode()
        }
        val rowUpdater = Updater<ComposeUiNode>(composer)
        rowUpdater.set(rowPolicy, ComposeUiNode.SetMeasurePolicy)
        rowUpdater.set(rowLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
        val rowSetKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is pushed to the node only when inserting or when it differs from the
        // remembered one, so an unchanged position does not set it again.
        if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
            composer.updateRememberedValue(rowKeyHash)
            composer.apply(rowKeyHash, rowSetKeyHash)
        }
        // The modifier is set after the measure policy, the locals and the key hash.
        rowUpdater.set(rowMaterializedModifier, ComposeUiNode.SetModifier)
        sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
        val rowScope = RowScopeInstance
        composer.startReplaceGroup(-237307787)
        // The radio button's action has a separate remembered slot, again keyed only on the
        // playlist.
        val radioPlaylistChanged = composer.changed(playlist)
        var radioAction = composer.rememberedValue()
        if (radioPlaylistChanged || radioAction === Composer.Empty) {
            radioAction = PlaylistRadioAction(playlist, selectedPlaylistId)
            composer.updateRememberedValue(radioAction)
        }
        composer.endReplaceGroup()
        RadioButton(
            selected = selectedPlaylistId!!.value == playlist.playlistId,
            onClick = radioAction as () -> Unit
        )
        // Indents the text column 4 dp from the radio button.
        val columnModifier = Modifier.padding(start = Dp(4.toFloat()))
        sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
        val columnPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start)
        sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
        val columnKeyHash = composer.compoundKeyHash
        val columnLocalMap = composer.currentCompositionLocalMap
        val columnMaterializedModifier = composer.materialize(columnModifier)
        val columnConstructor = ComposeUiNode.Constructor
        sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
        if (composer.applier !is Applier<*>) {
            invalidApplier()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(columnConstructor)
        } else {
            composer.useNode()
        }
        val columnUpdater = Updater<ComposeUiNode>(composer)
        columnUpdater.set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
        columnUpdater.set(columnLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
        val columnSetKeyHash = ComposeUiNode.SetCompositeKeyHash
        if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
            composer.updateRememberedValue(columnKeyHash)
            composer.apply(columnKeyHash, columnSetKeyHash)
        }
        columnUpdater.set(columnMaterializedModifier, ComposeUiNode.SetModifier)
        sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
        val columnScope = ColumnScopeInstance
        Text(text = playlist.playlistName, style = MaterialTheme.typography.bodyLarge)
        // The second line gets the space name and a middle-dot separator only when spaceName is
        // set. For example, spaceName Lobby with 3 items gives "Lobby · " followed by whatever
        // plural returns for 3 and "item".
        val text = StringBuilder()
        if (playlist.spaceName != null) {
            text.append(playlist.spaceName + " · ")
        }
        text.append(plural(playlist.itemCount, "item"))
        Text(text = text.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // The markers and endNode calls close the column first and then the row, in the reverse of
        // the order they were opened. The last endReplaceGroup closes the group that was started
        // before the row's click action.
        sourceInformationMarkerEnd(composer)
        composer.endNode()
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        composer.endNode()
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
