/*
 * Immutable value holding a login session id, QR code URL and expiry milliseconds.
 */
package com.cydario.music.data.online

data class LoginSession(val sessionId: String, val qrCodeUrl: String, val expiresAtMs: Long)
