/*
 * Asks the repository to set one song's liked state to `next` and reports the result with a toast.
 * On success the new state goes to the optional callback. On failure only `optimisticLiked` is
 * reset to null.
 */
package com.cydario.music.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.cydario.music.data.online.NeteaseSong
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.ui.AppViewModel

class SongLikeAction(
    private val vm: AppViewModel,
    private val song: NeteaseSong,
    private val next: Boolean,
    private val context: Context,
    private val onLikeChanged: ((Boolean) -> Unit)?,
    private val optimisticLiked: MutableState<Boolean?>
) {
    suspend fun invoke() {
        when (val r = vm.neteaseRepo.setSongLiked(song.id, next)) {
            is OnlineResult.Success -> {
                // The message depends on `next`. The toast is built before the callback runs and
                // shown after it.
                val toast = Toast.makeText(context, if (next) "已同步到网易云我喜欢" else "已从网易云我喜欢移除", Toast.LENGTH_SHORT)
                onLikeChanged?.invoke(next)
                toast.show()
            }
            is OnlineResult.Failure -> {
                // This clears the optimistic override. The success branch leaves it unchanged.
                optimisticLiked.value = null
                Toast.makeText(context, "操作失败，请检查登录状态", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
