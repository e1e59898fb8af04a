/*
 * Binds the view model's seekTo into a callback that takes a Long.
 */
package com.cydario.music.ui.screens

import com.cydario.music.ui.AppViewModel

internal fun seekToAction(vm: AppViewModel): (Long) -> Unit = vm::seekTo
