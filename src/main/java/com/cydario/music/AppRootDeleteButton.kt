package com.cydario.music

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.launch

internal class AppRootDeleteButton(
    private val track: com.cydario.music.data.model.Track,
    private val context: android.content.Context,
    private val deleteLauncher: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.IntentSenderRequest, androidx.activity.result.ActivityResult>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val vm: com.cydario.music.ui.AppViewModel,
    private val legacyDeleteRetry: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The click handler is remembered and rebuilt only when track, context, deleteLauncher,
        // scope or vm changes.
        TextButton(
            remember(track, context, deleteLauncher, scope, vm) {
                {
                    val uri = android.net.Uri.parse(track.uri)
                    // Android 11+ MediaStore items go through a system confirmation; the outcome
                    // arrives via deleteLauncher, so no cleanup happens in this branch.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && uri.scheme == "content" && uri.authority == "media") {
                        // The system asks the user to confirm the deletion of the media item.
                        val pendingIntent = android.provider.MediaStore.createDeleteRequest(context.contentResolver, listOf(uri))
                        deleteLauncher.launch(androidx.activity.result.IntentSenderRequest.Builder(pendingIntent.intentSender).build())
                    } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.Q && uri.scheme == "content" && uri.authority == "media") {
                        try {
                            // Android 10 deletes directly; success means at least one row was
                            // removed. Zero rows shows no message and does not dismiss.
                            val deleted = context.contentResolver.delete(uri, null, null) > 0
                            if (deleted) {
                                scope.launch {
                                    vm.confirmPlatformDeletion(track)
                                    vm.playback.removeFromQueue(track.id)
                                    vm.dismissDeleteFile()
                                    android.widget.Toast.makeText(context, "音频文件已删除", android.widget.Toast.LENGTH_SHORT).show()
                                }
                            }
                        } catch (e: android.app.RecoverableSecurityException) {
                            // Files owned by other apps need the user's consent; retry after it is granted.
                            legacyDeleteRetry.value = true
                            // The exception's user action supplies the consent screen, launched
                            // through the same deleteLauncher.
                            val action = e.userAction
                            deleteLauncher.launch(androidx.activity.result.IntentSenderRequest.Builder(action.actionIntent.intentSender).build())
                        }
                    } else {
                        // Older releases and non-MediaStore URIs are deleted by the view model; on
                        // failure dismissDeleteFile is not called and a longer toast is shown.
                        scope.launch {
                            val deleted = vm.deleteFileDirect(track)
                            if (deleted) {
                                vm.playback.removeFromQueue(track.id)
                                android.widget.Toast.makeText(context, "音频文件已删除", android.widget.Toast.LENGTH_SHORT).show()
                                vm.dismissDeleteFile()
                            } else {
                                android.widget.Toast.makeText(context, "删除失败：文件权限不足", android.widget.Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            },
            content = { Text("删除") },
        )
    }
}
