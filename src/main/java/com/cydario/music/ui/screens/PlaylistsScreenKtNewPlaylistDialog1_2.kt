package com.cydario.music.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cydario.music.ui.components.Artwork

// Body of the new-playlist dialog: name field, cover picker and the cancel/create actions.
internal class PlaylistsScreenKtNewPlaylistDialog1_2(
    @JvmField
    val `$nameState`: MutableState<String>,
    @JvmField
    val `$coverPicker`: ManagedActivityResultLauncher<String, Uri?>,
    @JvmField
    val `$coverState`: MutableState<String>,
    @JvmField
    val `$onDismiss`: Function0<Unit>,
    @JvmField
    val `$onCreate`: Function2<String, String, Unit>
) {
    @Composable
    operator fun invoke() {
        // The low alphas (0.18 and 0.06) let the dialog surface show through the gradient.
        Column(
            modifier = Modifier.background(
                brush = Brush.Companion.verticalGradient(
                    colors = listOf(
                        MaterialTheme.colorScheme.surfaceVariant.copy(0.18f),
                        MaterialTheme.colorScheme.primary.copy(0.06f)
                    )
                )
            ).padding(22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "新建播放列表",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Companion.SemiBold
            )
            Spacer(modifier = Modifier.height(18.dp))
            // Each keystroke is written back to `$nameState`, which is owned outside this class,
            // so the typed name survives recomposition.
            OutlinedTextField(
                value = `$nameState`.value,
                onValueChange = { `$nameState`.value = it },
                label = { Text("名称") },
                singleLine = true
            )
            Spacer(modifier = Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.Companion.CenterVertically) {
                // Tapping the artwork opens the system content picker, filtered to image MIME
                // types. This body only reads `$coverState` and never writes it.
                Box(
                    modifier = Modifier.clickable { `$coverPicker`.launch("image/*") },
                    contentAlignment = Alignment.Companion.TopStart
                ) { Artwork(`$coverState`.value, 72, cornerRadius = 14) }
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) gives the label column the row width left after the 72-unit artwork
                // and the 12.dp spacer.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(text = "列表封面", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        text = "默认使用列表内最新四首歌曲的四宫格\n点击封面可自行更换",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Companion.Top
            ) {
                // Cancel calls `$onDismiss` directly and leaves the entered name and cover
                // unchanged.
                TextButton(
                    onClick = `$onDismiss`,
                    content = { Text("取消") }
                )
                // A blank or whitespace-only name makes this click do nothing. The dialog stays
                // open and `$onCreate` is not called. Otherwise the name is passed trimmed, and
                // the cover string is passed exactly as held in `$coverState`.
                TextButton(onClick = {
                    if (`$nameState`.value.isNotBlank()) {
                        `$onCreate`.invoke(`$nameState`.value.trim(), `$coverState`.value)
                    }
                },
                    content = { Text("创建") }
                )
            }
        }
    }
}
