/*
 * The stages a jam connection can be in, including a failed one.
 */
package com.cydario.music.data.jam

enum class JamConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Reconnecting,
    Error
}
