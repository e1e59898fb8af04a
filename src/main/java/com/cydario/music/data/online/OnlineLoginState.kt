/*
 * Login states, including a scan step and a confirmation step as well as Expired and Unknown.
 */
package com.cydario.music.data.online

enum class OnlineLoginState {
    Unknown,
    LoggedOut,
    WaitingForScan,
    WaitingForConfirmation,
    LoggedIn,
    Expired
}
