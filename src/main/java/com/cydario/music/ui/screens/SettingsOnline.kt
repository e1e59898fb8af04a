/*
 * Provides the suspend actions and dialogs behind the online settings: API address checks, login
 * refresh, QR and SMS login, and playback quality. The caller owns the MutableState holders; these
 * functions write results into them or show a Toast, and the caller's composition shows the
 * change. The QR flow shares loginSession between verifyNeteaseLogin and LoginQrDialog: the poll
 * loop runs only while the session is non-null, and closing the dialog clears it, which ends the
 * loop.
 */
package com.cydario.music.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cydario.music.data.online.LoginSession
import com.cydario.music.data.online.OnlineAudioQuality
import com.cydario.music.data.online.OnlineLoginState
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.ui.AppViewModel
import com.cydario.music.util.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 保存并检查 API 地址，结果以 Toast 告知；结束后刷新已保存列表并解除按钮禁用。 */
internal suspend fun checkNeteaseApi(
    model: AppViewModel,
    url: String,
    prefs: SharedPreferences,
    context: Context,
    savedNeteaseApiBaseUrls: MutableState<List<String>>,
    neteaseApiChecking: MutableState<Boolean>,
) {
    // The saved list is read again from prefs after the call, so an address stored by it shows up
    // at once.
    val result = model.saveAndCheckNeteaseApiBaseUrl(url)
    savedNeteaseApiBaseUrls.value = Prefs.neteaseApiBaseUrls(prefs)
    // The busy flag is cleared before the Toast, whether the check succeeded or failed.
    neteaseApiChecking.value = false
    val message = when (result) {
        is OnlineResult.Success -> "连接成功"
        is OnlineResult.Failure -> "连接失败：${onlineMessage(result.reason)}"
    }
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/** A saved address is checked the same way as a typed one. */
internal suspend fun checkSavedNeteaseApi(
    model: AppViewModel,
    url: String,
    prefs: SharedPreferences,
    context: Context,
    savedNeteaseApiBaseUrls: MutableState<List<String>>,
    neteaseApiChecking: MutableState<Boolean>,
) = checkNeteaseApi(model, url, prefs, context, savedNeteaseApiBaseUrls, neteaseApiChecking)

/**
 * Success with a null value means the refresh worked but no account is signed in.
 */
internal suspend fun refreshNeteaseLogin(model: AppViewModel, loginMessage: MutableState<String?>) {
    loginMessage.value = when (val result = model.neteaseRepo.refreshAccount()) {
        is OnlineResult.Success -> if (result.value != null) "登录状态已刷新" else "未登录"
        is OnlineResult.Failure -> "刷新失败：${onlineMessage(result.reason)}"
    }
}

/** 生成登录二维码，然后轮询扫码结果，直到登录、过期或二维码失效。 */
internal suspend fun verifyNeteaseLogin(
    model: AppViewModel,
    loginMessage: MutableState<String?>,
    loginSession: MutableState<LoginSession?>,
) {
    // The request is built and run at once; if it leaves loginSession null, the loop below returns
    // on its first pass.
    LoginQrCodeRequest(model, loginMessage, loginSession)()
    while (true) {
        // The session is read again on each pass, so clearing it elsewhere, for example by closing
        // LoginQrDialog, stops polling after at most one more wait and poll.
        val session = loginSession.value ?: return
        // Expiry is checked against the local clock before each wait, so an expired code is
        // dropped without another server call.
        if (System.currentTimeMillis() > session.expiresAtMs) {
            loginSession.value = null
            loginMessage.value = "二维码已过期"
            return
        }
        delay(QR_POLL_INTERVAL_MS)
        // A failed poll becomes null and is treated like a still-waiting state, so network errors
        // never end the loop on their own.
        val state = (model.neteaseRepo.pollLogin(session.sessionId) as? OnlineResult.Success)?.value
        if (state == OnlineLoginState.LoggedIn || state == OnlineLoginState.Expired) {
            loginSession.value = null
            loginMessage.value = if (state == OnlineLoginState.LoggedIn) "登录成功" else "二维码已过期"
            return
        }
    }
}

/**
 * 1.5 seconds between poll requests.
 */
private const val QR_POLL_INTERVAL_MS = 1500L

/** 扫码登录中显示二维码内容，关闭即停止等待。 */
@Composable
internal fun LoginQrDialog(loginSession: MutableState<LoginSession?>) {
    // The dialog shows only while a session exists; both dismissing and cancelling clear it, which
    // also ends the poll loop.
    val session = loginSession.value ?: return
    AlertDialog(
        onDismissRequest = { loginSession.value = null },
        confirmButton = { TextButton(onClick = { loginSession.value = null }) { Text("取消") } },
        title = { Text("扫码登录") },
        text = { Text(session.qrCodeUrl) },
    )
}

/** 短信验证码登录：发送验证码，再以验证码登录；成功后关闭。 */
@Composable
internal fun SmsLoginDialog(
    vm: AppViewModel,
    scope: CoroutineScope,
    showSmsLogin: MutableState<Boolean>,
    loginMessage: MutableState<String?>,
) {
    // These fields survive recomposition but not the dialog leaving the screen, so each new
    // opening starts empty.
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { showSmsLogin.value = false },
        title = { Text("短信登录") },
        text = {
            Column {
                OutlinedTextField(phone.value, { phone.value = it }, Modifier.fillMaxWidth(), label = { Text("手机号") }, singleLine = true)
                OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), label = { Text("验证码") }, singleLine = true)
                // The shared message shows results from both sending and logging in, and any
                // message set before the dialog opened.
                loginMessage.value?.let { Text(it) }
            }
        },
        dismissButton = {
            TextButton(onClick = {
                scope.launch {
                    // The code is sent to whatever phone text is there when tapped.
                    loginMessage.value = when (val r = vm.neteaseRepo.sendSmsCode(phone.value)) {
                        is OnlineResult.Success -> "验证码已发送"
                        is OnlineResult.Failure -> "发送失败：${onlineMessage(r.reason)}"
                    }
                }
            }) { Text("发送验证码") }
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // Only a successful login closes the dialog; a failure keeps it open with the
                    // typed values and an error message.
                    when (val r = vm.neteaseRepo.loginWithSmsCode(phone.value, code.value)) {
                        is OnlineResult.Success -> {
                            loginMessage.value = "登录成功"
                            showSmsLogin.value = false
                        }
                        is OnlineResult.Failure -> loginMessage.value = "登录失败：${onlineMessage(r.reason)}"
                    }
                }
            }) { Text("登录") }
        },
    )
}

/** 在线播放音质：所选音质存为偏好并交给播放服务，下一次取播放地址时生效。 */
@Composable
internal fun OnlineQualityChoice(model: AppViewModel, prefs: SharedPreferences) {
    // The first selection comes from prefs, and after that the local state drives the radio
    // buttons.
    val quality = remember { mutableStateOf(Prefs.neteaseAudioQuality(prefs)) }
    Text("在线音质", Modifier.padding(top = 12.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    OnlineAudioQuality.entries.forEach { entry ->
        val select = { quality.value = entry; model.playback.setOnlineQuality(entry) }
        // The row and its radio button share one select action, so tapping either one picks the
        // same entry.
        Row(Modifier.fillMaxWidth().clickable(onClick = select), verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = quality.value == entry, onClick = select)
            Column {
                Text(entry.label)
                Text(entry.description, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
