/*
 * Wraps an upstream Int flow so that each collection routes its values through the positive-only
 * filter collector.
 */
package com.cydario.music.ui.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TransientScrollbarFilterFlow(
    private val upstream: Flow<Int>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(TransientScrollbarFilterCollector(collector))
    }
}
