package com.cydario.music.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cydario.music.data.jam.JamQueueEntry

// Accessors through which the Jam drag actions read and write the sheet's drag state.
internal fun getDraggedEntryId(d: MutableState<String?>): String? = d.value
internal fun setDraggedEntryId(d: MutableState<String?>, v: String?) { d.value = v }
internal fun getSettlingEntryId(d: MutableState<String?>): String? = d.value
internal fun setSettlingEntryId(d: MutableState<String?>, v: String?) { d.value = v }
internal fun getDraggedIndex(d: MutableIntState): Int = d.intValue
internal fun setDraggedIndex(d: MutableIntState, v: Int) { d.intValue = v }
internal fun getDragStartIndex(d: MutableIntState): Int = d.intValue
internal fun setDragStartIndex(d: MutableIntState, v: Int) { d.intValue = v }
internal fun getDragOffsetY(d: MutableFloatState): Float = d.floatValue
internal fun setDragOffsetY(d: MutableFloatState, v: Float) { d.floatValue = v }
internal fun getDraggedRowHeightPx(d: MutableFloatState): Float = d.floatValue
internal fun setDraggedRowHeightPx(d: MutableFloatState, v: Float) { d.floatValue = v }
internal fun getDisplayedQueue(d: MutableState<List<JamQueueEntry>>): List<JamQueueEntry> = d.value
internal fun setDisplayedQueue(d: MutableState<List<JamQueueEntry>>, v: List<JamQueueEntry>) { d.value = v }
internal fun getLatestRemoteQueue(d: State<List<JamQueueEntry>>): List<JamQueueEntry> = d.value
