package com.cydario.music.data.db

/** 以「所在文件夹」分组的视图（按音频文件真实所在目录）。 */
data class FolderRef(
    val folderPath: String,
    val folderName: String,
)
