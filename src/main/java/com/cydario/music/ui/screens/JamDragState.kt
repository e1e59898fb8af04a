package com.cydario.music.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cydario.music.data.jam.JamQueueEntry

// Accessors through which the Jam drag actions read and write the sheet's drag state.
internal fun getDraggedEntryId(state: MutableState<String?>): String? = state.value
internal fun setDraggedEntryId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun getSettlingEntryId(state: MutableState<String?>): String? = state.value
internal fun setSettlingEntryId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun getDraggedIndex(state: MutableIntState): Int = state.intValue
internal fun setDraggedIndex(state: MutableIntState, value: Int) { state.intValue = value }
internal fun getDragStartIndex(state: MutableIntState): Int = state.intValue
internal fun setDragStartIndex(state: MutableIntState, value: Int) { state.intValue = value }
internal fun getDragOffsetY(state: MutableFloatState): Float = state.floatValue
internal fun setDragOffsetY(state: MutableFloatState, value: Float) { state.floatValue = value }
internal fun getDraggedRowHeightPx(state: MutableFloatState): Float = state.floatValue
internal fun setDraggedRowHeightPx(state: MutableFloatState, value: Float) { state.floatValue = value }
internal fun getDisplayedQueue(state: MutableState<List<JamQueueEntry>>): List<JamQueueEntry> = state.value
internal fun setDisplayedQueue(state: MutableState<List<JamQueueEntry>>, value: List<JamQueueEntry>) { state.value = value }
internal fun getLatestRemoteQueue(state: State<List<JamQueueEntry>>): List<JamQueueEntry> = state.value
