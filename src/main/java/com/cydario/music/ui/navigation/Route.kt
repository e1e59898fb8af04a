/*
 * Defines each navigation destination with its route pattern, display label and icon, and names in
 * braces are arguments that must be filled in before navigating.
 */
package com.cydario.music.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistPlay
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class Route(val route: String, val label: String, val icon: ImageVector) {
    Home("home", "主页", Icons.Rounded.Home),
    Library("library", "资料库", Icons.Rounded.LibraryMusic),
    Folders("folders", "文件夹", Icons.Rounded.Folder),
    Playlists("playlists", "播放列表", Icons.AutoMirrored.Rounded.PlaylistPlay),
    Settings("settings", "设置", Icons.Rounded.Settings),
    Equalizer("equalizer", "均衡器", Icons.Rounded.GraphicEq),
    NowPlaying("now_playing", "正在播放", Icons.Rounded.LibraryMusic),
    /**
     * Album is the only route with two arguments, and it passes them as query parameters after
     * '?'. Artist, FolderTracks, PlaylistDetail and Browse each take a single path segment, so a
     * value containing '/' would not match that pattern unless it is encoded.
     */
    Album("album?album={album}&artist={artist}", "专辑", Icons.Rounded.LibraryMusic),
    Artist("artist/{artist}", "艺人", Icons.Rounded.LibraryMusic),
    FolderTracks("folder_tracks/{folder}", "文件夹", Icons.Rounded.Folder),
    PlaylistDetail("playlist/{id}", "播放列表", Icons.AutoMirrored.Rounded.PlaylistPlay),
    Search("search", "搜索", Icons.Rounded.LibraryMusic),
    Browse("browse/{tree}", "浏览", Icons.Rounded.Folder);
}
