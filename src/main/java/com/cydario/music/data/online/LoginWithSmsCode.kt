/*
 * Logs in with a phone number and SMS code by first verifying the code, then logging in with it
 * and storing the returned cookie. The account is built from the login profile or, if that is
 * absent, from a login status call.
 */
package com.cydario.music.data.online

import com.cydario.music.data.online.EnhancedNeteaseApi.ApiException
import com.cydario.music.util.Prefs

suspend fun EnhancedNeteaseApi.loginWithSmsCode(phone: String, code: String, countryCode: String): OnlineAccount {
    if (phone.isBlank() || code.isBlank()) {
        throw ApiException(400, "手机号和验证码不能为空")
    }
    val baseParameters = buildMap {
        put("phone", phone)
        put("captcha", code)
        // A blank country code falls back to 86, and the same default is reused for countrycode
        // below.
        put("ctcode", countryCode.ifBlank { "86" })
        put("timestamp", System.currentTimeMillis().toString())
    }
    get("/captcha/verify", baseParameters, false)
    // Adding a pair to a map yields a new map, so the login call sends every verify parameter plus
    // countrycode.
    val loginParameters = baseParameters + ("countrycode" to countryCode.ifBlank { "86" })
    val response = get("/login/cellphone", loginParameters, false)
    val cookie = extractCookie(response)
        ?: throw ApiException(response.optInt("code"), "登录成功但未收到账号 Cookie")
    // The cookie is saved before any status request, and a missing cookie fails the whole login.
    Prefs.setNeteaseCookie(prefs, cookie)
    val directProfile = response.optJSONObject("profile")
    if (directProfile != null) {
        return directProfile.toOnlineAccount()
    }
    // 登录响应未包含账号资料时，使用当前 Cookie 请求 /login/status 补齐资料。
    val statusParameters = mapOf("timestamp" to (System.currentTimeMillis() + 1L).toString())
    val statusResponse = get("/login/status", statusParameters, usePost = true)
    val profile = statusResponse
        .optJSONObject("data")
        ?.optJSONObject("profile")
        ?: throw ApiException(401, "无法读取登录账号信息")
    return profile.toOnlineAccount()
}
