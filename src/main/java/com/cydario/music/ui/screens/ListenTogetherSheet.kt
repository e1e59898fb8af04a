package com.cydario.music.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.components.playerArtworkPanelColor
import kotlinx.coroutines.launch

/** 网易云一起听：创建房间、以房间 ID 或邀请链接加入、离开，并显示房间状态。 */
@Composable
fun ListenTogetherSheet(vm: AppViewModel, accent: Color, onDismiss: () -> Unit) {
    val state by vm.listenTogether.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val invitation = remember { mutableStateOf("") }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = playerArtworkPanelColor(accent),
        contentColor = Color.White,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text("网易云一起听", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            val room = state.room
            if (room == null) {
                OutlinedButton(onClick = { scope.launch { vm.listenTogether.create() } }, enabled = !state.busy) { Text("创建房间") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(invitation.value, { invitation.value = it }, Modifier.weight(1f), label = { Text("房间 ID 或邀请链接") }, singleLine = true)
                    OutlinedButton(onClick = { scope.launch { vm.listenTogether.join(invitation.value) } }, enabled = !state.busy) { Text("加入") }
                }
            } else {
                Text("房间 ${room.roomId}" + if (state.isHost) " · 房主" else " · 成员")
                Text("成员：" + room.participants.joinToString("、") { it.nickname })
                Text("歌单：${state.playlist.size} 首")
                OutlinedButton(onClick = { scope.launch { vm.listenTogether.leave() } }, enabled = !state.busy) { Text("离开房间") }
            }
            state.message?.let { Text(it, color = Color.White.copy(alpha = 0.72f)) }
        }
    }
}
