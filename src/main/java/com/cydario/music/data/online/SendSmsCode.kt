/*
 * Asks the server to send an SMS code to a phone number, rejecting a blank number and defaulting a
 * blank country code to 86.
 */
package com.cydario.music.data.online

import com.cydario.music.data.online.EnhancedNeteaseApi.ApiException

suspend fun EnhancedNeteaseApi.sendSmsCode(phone: String, countryCode: String) {
    if (phone.isBlank()) throw ApiException(400, "请输入手机号")
    val parameters = mapOf(
        "phone" to phone,
        "ctcode" to countryCode.ifBlank { "86" },
        "timestamp" to System.currentTimeMillis().toString(),
    )
    get("/captcha/sent", parameters, false)
}
