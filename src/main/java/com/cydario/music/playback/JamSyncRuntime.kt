/*
 * A single process-wide flag that is visible across threads without locking.
 */
package com.cydario.music.playback

/** 联机同步是否处于活动状态。 */
object JamSyncRuntime {
    @Volatile var active: Boolean = false
}
