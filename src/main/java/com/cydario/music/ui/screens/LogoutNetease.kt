/*
 * Signs the user out of the NetEase repository, then sets a status message for the login screen.
 */
package com.cydario.music.ui.screens

import androidx.compose.runtime.MutableState

import com.cydario.music.ui.AppViewModel

internal suspend fun logoutNetease(vm: AppViewModel, loginMessage: MutableState<String?>) {
    vm.neteaseRepo.logout()
    loginMessage.value = "已退出网易云账号"
}
