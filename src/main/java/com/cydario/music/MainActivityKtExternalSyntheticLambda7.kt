package com.cydario.music

import androidx.compose.runtime.Composer
import com.cydario.music.ui.AppViewModel
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle

// Restart callback that re-invokes the main content with its captured arguments.
class MainActivityKtExternalSyntheticLambda7(
    val viewModel: AppViewModel,
    val firstFlag: Boolean,
    val hazeState: HazeState,
    val hazeStyle: HazeStyle,
    val callback: (Any?) -> Unit,
    val secondFlag: Boolean,
    val action: () -> Unit,
    val flags: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // The untyped arguments must be a Composer and an Int, or these casts throw
        // ClassCastException; captured values pass through unchanged.
        return MainActivityContent(viewModel, firstFlag, hazeState, hazeStyle, callback, secondFlag, action, flags, composer as Composer, changed as Int)
    }
}
