/*
 * Passes only values greater than zero to the downstream collector and drops zero and negative
 * values.
 */
package com.cydario.music.ui.screens

import kotlinx.coroutines.flow.FlowCollector

class TransientScrollbarFilterCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value > 0) downstream.emit(value)
    }
}
