package com.cydario.music.data.repository

import kotlinx.coroutines.flow.Flow

/** 收集整个 Flow, 返回最后发出的值 (未发出则 null)。 */
private suspend fun <T> Flow<T>.firstOrNullFlow(): T? {
    var result: T? = null
    // Each emission overwrites result, so a flow that never completes never returns.
    collect { result = it }
    return result
}
