package com.cydario.music.data.scanner

/** 规范化路径(统一分隔符 + 去掉尾部斜杠),用于判断歌曲是否位于所选文件夹内。 */
private fun normalizeFolderPath(p: String): String =
    p.replace('\\', '/').trim().trimEnd('/')

/** 歌曲路径是否以扫描根为前缀(直接或递归子目录内)。 */
private fun isPathInsideFolder(filePath: String, folderPath: String): Boolean {
    val f = normalizeFolderPath(filePath)
    val r = normalizeFolderPath(folderPath)
    if (f.isBlank() || r.isBlank()) return false
    // The "$r/" prefix keeps "/music" from matching "/music2"; the comparison ignores case.
    return f.equals(r, ignoreCase = true) || f.startsWith("$r/", ignoreCase = true)
}
