/*
 * Draws a lazy list in which a long-pressed item follows the finger and swaps places with the
 * neighbour its centre passes over. All items share two remembered values: the key of the item
 * being dragged and how far it has been dragged. The gesture reads item positions from the list
 * state and asks the caller to move the item. It then shifts the drag distance so the item stays
 * under the finger once the list is laid out again.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/**
 * A lazy column whose items are reordered by a long press and a drag on the modifier each item
 * gets as its drag handle. Every step past a neighbour calls [onMove] with the from and to index;
 * the caller moves the item in [items].
 */
@Composable
fun <T> ReorderableLazyColumn(
    items: List<T>,
    onMove: (from: Int, to: Int) -> Unit,
    key: (T) -> Any,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    itemContent: @Composable LazyItemScope.(item: T, dragHandle: Modifier, dragging: Boolean) -> Unit,
) {
    val state = rememberLazyListState()
    var draggingKey by remember { mutableStateOf<Any?>(null) }
    var offset by remember { mutableFloatStateOf(0f) }
    // The gesture coroutine is keyed only by the item key, so it reads the latest items and
    // callback through these values instead of restarting, which would cancel a drag in progress.
    val currentItems by rememberUpdatedState(items)
    val currentOnMove by rememberUpdatedState(onMove)
    LazyColumn(
        modifier = modifier,
        state = state,
        contentPadding = contentPadding,
        verticalArrangement = verticalArrangement,
    ) {
        itemsIndexed(items, key = { _, item -> key(item) }) { _, item ->
            val itemKey = key(item)
            val dragging = itemKey == draggingKey
            // Keyed by the item key rather than the index, so the detector keeps running when a
            // move gives the item a new index.
            val handle = Modifier.pointerInput(itemKey) {
                detectDragGesturesAfterLongPress(
                    onDragStart = { draggingKey = itemKey; offset = 0f },
                    onDragEnd = { draggingKey = null; offset = 0f },
                    onDragCancel = { draggingKey = null; offset = 0f },
                    onDrag = { change, amount ->
                        change.consume()
                        offset += amount.y
                        val visible = state.layoutInfo.visibleItemsInfo
                        val current = visible.firstOrNull { it.key == itemKey } ?: return@detectDragGesturesAfterLongPress
                        val center = current.offset + current.size / 2 + offset
                        val target = visible.firstOrNull {
                            it.key != itemKey && center >= it.offset && center <= it.offset + it.size
                        }
                        val from = currentItems.indexOfFirst { key(it) == itemKey }
                        // Until the list is laid out again after a move, its positions are stale.
                        if (current.index != from) return@detectDragGesturesAfterLongPress
                        if (target != null && from >= 0) {
                            currentOnMove(from, target.index)
                            // Keeps the item under the finger. With 60 px items, an item laid out
                            // at 100 and dragged 40 px has its centre at 170, inside the item at
                            // 160. The offset becomes 40 + 100 − 160 = −20, and once the item is
                            // laid out at 160 its centre is again 160 + 30 − 20 = 170.
                            offset += current.offset - target.offset
                        }
                    },
                )
            }
            // Translation changes only where the item is drawn, so layoutInfo keeps the laid-out
            // positions the centre maths relies on. The raised z-index draws the item above the
            // neighbours it passes.
            Box(
                Modifier
                    .zIndex(if (dragging) 1f else 0f)
                    .graphicsLayer { translationY = if (dragging) offset else 0f },
            ) {
                itemContent(item, handle, dragging)
            }
        }
    }
}
