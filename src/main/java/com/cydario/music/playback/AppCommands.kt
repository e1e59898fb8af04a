/*
 * Defines string identifiers for custom playback commands, each under the same package command
 * prefix, and collects them in a single list for code that needs every command.
 */
package com.cydario.music.playback

object AppCommands {
    /**
     * These five are grouped apart from the rest but are still part of all.
     */
    const val TOGGLE_FAVORITE = "com.cydario.music.cmd.toggle_favorite"
    const val CYCLE_PLAY_MODE = "com.cydario.music.cmd.cycle_play_mode"
    const val SYSTEM_PREVIOUS = "com.cydario.music.cmd.system_previous"
    const val SYSTEM_NEXT = "com.cydario.music.cmd.system_next"
    const val SET_ONLINE_QUALITY = "com.cydario.music.cmd.set_online_quality"

    const val PLAY_QUEUE = "com.cydario.music.cmd.play_queue"
    const val SET_FAVORITE = "com.cydario.music.cmd.set_favorite"
    const val SET_RATING = "com.cydario.music.cmd.set_rating"
    const val SLEEP_TIMER = "com.cydario.music.cmd.sleep_timer"
    const val SPEED = "com.cydario.music.cmd.speed"
    const val SET_APP_VOLUME = "com.cydario.music.cmd.set_app_volume"
    const val SET_BACKGROUND_PLAYBACK = "com.cydario.music.cmd.set_background_playback"
    const val SAVE_QUEUE_NOW = "com.cydario.music.cmd.save_queue_now"
    const val SET_AB_LOOP = "com.cydario.music.cmd.set_ab_loop"
    const val ADD_TO_QUEUE = "com.cydario.music.cmd.add_to_queue"
    const val INSERT_QUEUE_ITEM = "com.cydario.music.cmd.insert_queue_item"
    const val APPEND_TO_QUEUE = "com.cydario.music.cmd.append_to_queue"
    const val REMOVE_FROM_QUEUE = "com.cydario.music.cmd.remove_from_queue"
    const val REMOVE_QUEUE_INDEX = "com.cydario.music.cmd.remove_queue_index"
    const val MOVE_QUEUE_INDEX = "com.cydario.music.cmd.move_queue_index"

    /**
     * Lists each of the twenty constants exactly once; a new constant is missing from this list
     * until it is added here, so anything that iterates all will not see it.
     */
    val all = listOf(
        PLAY_QUEUE, SET_FAVORITE, SET_RATING, SLEEP_TIMER, SPEED, SET_APP_VOLUME,
        SET_BACKGROUND_PLAYBACK, SAVE_QUEUE_NOW, SET_AB_LOOP, ADD_TO_QUEUE,
        INSERT_QUEUE_ITEM, APPEND_TO_QUEUE,
        REMOVE_FROM_QUEUE, REMOVE_QUEUE_INDEX, MOVE_QUEUE_INDEX,
        TOGGLE_FAVORITE, CYCLE_PLAY_MODE, SYSTEM_PREVIOUS, SYSTEM_NEXT, SET_ONLINE_QUALITY
    )
}
