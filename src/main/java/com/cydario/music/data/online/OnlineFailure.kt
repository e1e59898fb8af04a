/*
 * Closed set of reasons an online operation can fail, which lets a when expression over
 * OnlineFailure handle every case without an else branch.
 */
package com.cydario.music.data.online

sealed interface OnlineFailure {
    data object Offline : OnlineFailure
    data object Timeout : OnlineFailure
    /**
     * The retryAfterMs value is nullable, so a suggested wait may be absent.
     */
    data class RateLimited(val retryAfterMs: Long?) : OnlineFailure
    data object LoginRequired : OnlineFailure
    data object TokenExpired : OnlineFailure
    data object VipRequired : OnlineFailure
    data object RegionRestricted : OnlineFailure
    data object Unavailable : OnlineFailure
    /**
     * Both code and message may be null.
     */
    data class Server(val code: String?, val message: String?) : OnlineFailure
    data class Configuration(val message: String) : OnlineFailure
}
