/*
 * Animates a row's list scroll back to its first item.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollRowToStart(rowState: LazyListState) {
    rowState.animateScrollToItem(0)
}
