/*
 * Models the outcome of an online call as either a value or an OnlineFailure reason.
 */
package com.cydario.music.data.online

/** 显式表达成功与失败两类结果。 */
sealed interface OnlineResult<out T> {
    data class Success<T>(val value: T) : OnlineResult<T>
    data class Failure(val reason: OnlineFailure) : OnlineResult<Nothing>
}
