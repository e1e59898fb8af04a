/*
 * Starts a QR-code login through the view model's Netease repository and reports progress through
 * two Compose states: the user-facing message and, on success, the login session returned by
 * beginLogin.
 */
package com.cydario.music.ui.screens

import androidx.compose.runtime.MutableState
import com.cydario.music.data.online.LoginSession
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.ui.AppViewModel

internal class LoginQrCodeRequest(
    private val vm: AppViewModel,
    private val loginMessage: MutableState<String?>,
    private val loginSession: MutableState<LoginSession?>,
) {
    suspend operator fun invoke() {
        loginMessage.value = "正在生成登录二维码"
        when (val result = vm.neteaseRepo.beginLogin()) {
            is OnlineResult.Success -> {
                loginSession.value = result.value
                loginMessage.value = "请使用网易云音乐 App 扫描二维码"
            }

            is OnlineResult.Failure -> loginMessage.value = "二维码生成失败，请检查 API 地址"
        }
    }
}
