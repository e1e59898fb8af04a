package com.cydario.music

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Shows the queue feedback message for a short while, then hides it.
internal class MainActivityKtAppRootQueueFeedback(
    private val queueFeedbackText: MutableState<String>,
    private val showQueueFeedback: MutableState<Boolean>
) : suspend (String) -> Unit {

    override suspend fun invoke(message: String) {
        // Text is set before the flag, so the message appears with its new text; it stays visible
        // 1650 ms.
        queueFeedbackText.value = message
        showQueueFeedback.value = true
        delay(1650L)
        showQueueFeedback.value = false
    }
}
