/*
 * Locates cover art for a music folder and gathers lyric texts near it, reading folders through
 * Storage Access Framework tree URIs. resolveForPath walks from the folder up through its parents
 * and uses findDir to map each filesystem path onto a granted tree. For each folder it finds,
 * detectFolderArt looks for a conventionally named image and otherwise takes the largest one.
 * Found covers go into an LRU cache and misses into a separate set, both keyed by the tree list's
 * hash plus the folder path. Lyrics are merged from a direct File read first, then from SAF scans
 * of the folder and each parent, with earlier keys winning.
 */
package com.cydario.music.util

import android.content.Context
import android.net.Uri
import android.util.LruCache

import androidx.documentfile.provider.DocumentFile

import java.io.File
import java.util.Collections
import java.util.Locale

/**
 * 文件夹封面图识别：按约定文件名查找专辑封面，
 * 并加内存缓存（LruCache）避免重复扫描。
 *
 * 命名优先级：
 *   cover.* → folder.* → front.* → album.* → artwork.*
 *
 * 当文件夹图片不符合任何命名约定时，回退选取最大的 jpg（没有 jpg 时选最大的图片）作为封面。
 */
object FolderArtResolver {

    // 按优先级排列的约定封面文件名
    private val FOLDER_ART_NAMES = listOf(
        "cover.jpg", "cover.png", "cover.jpeg",
        "",
        "folder.jpg", "folder.png", "folder.jpeg", "folder.webp",
        "front.jpg", "front.png",
        "album.jpg", "album.png",
        "artwork.jpg", "artwork.png"
    )
    /**
     * Lowercased extensions that admit a file as a candidate image, so a name such as "COVER.JPG"
     * still qualifies.
     */
    private val IMAGE_EXT = setOf("jpg", "jpeg", "png", "", "gif", "bmp", "heic", "jfif")
    private val JPG_EXT = setOf("jpg", "jpeg")

    /**
     * Holds up to 256 resolved cover URIs; because the key includes safTrees.hashCode(), a changed
     * tree list produces new keys instead of reusing old hits.
     */
    private val memoryCache = LruCache<String, String>(256)
    /**
     * Entries are only ever added here, so once a key is stored, resolveForPath keeps returning
     * null for it for the life of this object.
     */
    private val noArtCache = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Reads the cache only, without touching storage, and returns null both for unknown keys and
     * for known misses.
     */
    fun peek(safTrees: List<String>, folderPath: String): String? =
        memoryCache.get(safTrees.hashCode().toString() + ":" + folderPath)

    /** 在文件夹中查找专辑封面图：先按约定文件名，找不到时回退为最大的图片 */
    fun detectFolderArt(dir: DocumentFile): String? = runCatching {
        // A null name makes the extension chain null, which is not in the set, so such entries are
        // dropped; any SAF exception turns the whole result into null via runCatching.
        val images = dir.listFiles().filter { f ->
            f.name?.substringAfterLast('.', "")?.lowercase() in IMAGE_EXT
        }
        // Past this point a non-null result is produced barring exceptions, since the fallback
        // takes the largest JPG, or the largest image of any type when there is no JPG.
        if (images.isEmpty()) return null
        // List order decides the winner: with both folder.jpg and cover.png present, cover.png is
        // returned because the cover names come first.
        for (name in FOLDER_ART_NAMES) {
            val found = images.firstOrNull { it.name.equals(name, ignoreCase = true) }
            if (found != null) return found.uri.toString()
        }
        // 回退：选最大的 jpg（没有 jpg 时选最大的图片）
        val jpgs = images.filter { it.name?.substringAfterLast('.', "")?.lowercase() in JPG_EXT }
        (jpgs.ifEmpty { images }).maxByOrNull { it.length() }?.uri?.toString()
    }.getOrNull()

    /**
     * 为文件夹查找专辑封面；找不到时逐级向上查找父目录。
     * 结果（包括未找到）会被缓存，避免每首歌都扫描一遍。
     */
    fun resolveForPath(context: Context, safTrees: List<String>, folderPath: String): String? {
        // Must match peek's key format exactly so both read the same cache entry.
        val key = safTrees.hashCode().toString() + ":" + folderPath
        memoryCache[key]?.let { return it }
        if (key in noArtCache) return null
        // The nearest folder wins: if Music/A/Disc1 has no art but Music/A has cover.jpg, that URI
        // is returned and cached under the Disc1 key.
        for (path in folderPathAndParents(folderPath)) {
            val dir = findDir(context, safTrees, path) ?: continue
            detectFolderArt(dir)?.let {
                memoryCache.put(key, it)
                return it
            }
        }
        // Reached when no level produced art, including when no path maps into any granted tree.
        noArtCache.add(key)
        return null
    }

    /** 在 safTrees 树中寻找目标目录 DocumentFile */
    fun findDir(context: Context, safTrees: List<String>, folderPath: String): DocumentFile? {
        if (safTrees.isEmpty() || folderPath.isBlank()) return null
        for (treeUri in safTrees) {
            // Trees whose derived filesystem path is not a prefix of folderPath are skipped.
            val segments = relativeSegments(treeUri, folderPath) ?: continue
            var cur = DocumentFile.fromTreeUri(context, Uri.parse(treeUri)) ?: continue
            var ok = true
            for (seg in segments) {
                // Each path segment is matched by exact name and must be a directory, or this tree
                // is abandoned.
                val next = cur.findFile(seg)
                if (next == null || !next.isDirectory) { ok = false; break }
                cur = next
            }
            // The first tree that contains the whole path wins.
            if (ok) return cur
        }
        return null
    }

    /**
     * 遍历目录（最多向下两级子目录）构建歌词映射：
     * 键为歌词文件名（不含扩展名、小写），值为文本内容。
     */
    fun buildLrcMap(context: Context, dir: DocumentFile): Map<String, String> {
        val map = mutableMapOf<String, String>()
        // Depth 2 covers the folder itself, its children and its grandchildren.
        collectLrc(context, dir, map, maxDepth = 2)
        return map
    }

    /**
     * 先通过文件系统直接读取 [folderPath] 下的歌词，再通过 SAF 在该目录及各级父目录中查找；
     * 同名歌词以先找到的为准。
     */
    fun buildLrcMapForPath(
        context: Context,
        safTrees: List<String>,
        folderPath: String,
    ): Map<String, String> {
        val map = mutableMapOf<String, String>()
        // Direct File reads come first, so their text wins over an SAF copy with the same key.
        for ((k, v) in buildLrcMapFromFileSystem(folderPath)) {
            if (!map.containsKey(k)) map[k] = v
        }
        // Each parent folder is also scanned two levels deep, so lyrics can come from sibling
        // folders; keys already present are kept.
        for (path in folderPathAndParents(folderPath)) {
            val dir = findDir(context, safTrees, path) ?: continue
            for ((k, v) in buildLrcMap(context, dir)) {
                if (!map.containsKey(k)) map[k] = v
            }
        }
        return map
    }

    /**
     * 直接通过文件系统（File API）读取目录下的歌词文件，
     * 按文件名（不含扩展名、小写）映射到文本内容。
     */
    private fun buildLrcMapFromFileSystem(folderPath: String): Map<String, String> = runCatching {
        // Any failure, including a path the app cannot read directly, yields an empty map rather
        // than an exception.
        val dir = File(folderPath)
        if (!dir.isDirectory) return emptyMap()
        val files = dir.listFiles() ?: return emptyMap()
        files.asSequence()
            .filter { it.isFile }
            .filter { it.extension.lowercase().let { e -> e == "" || e == "txt" } }
            .mapNotNull { f ->
                val text = runCatching { f.readText() }.getOrNull()?.takeIf { it.isNotBlank() }
                    ?: return@mapNotNull null
                // Example: "Track 01.TXT" is stored under "track 01".
                f.nameWithoutExtension.lowercase() to text
            }
            .toMap()
    }.getOrElse { emptyMap() }

    /**
     * Reads this folder's files before recursing, and existing keys are skipped, so the folder's
     * own lyric files beat any same-named file in a subfolder.
     */
    private fun collectLrc(
        context: Context,
        dir: DocumentFile,
        map: MutableMap<String, String>,
        maxDepth: Int,
    ) {
        // Listed once and reused for both passes, so each folder is queried a single time.
        val files = dir.listFiles()
        files.forEach { f ->
            val n = f.name ?: return@forEach
            if (f.isDirectory) return@forEach
            val ext = n.substringAfterLast('.', "").lowercase()
            if (ext == "" || ext == "txt") {
                val base = n.substringBeforeLast('.', "").lowercase()
                if (base !in map) {
                    runCatching {
                        // Decoded as UTF-8; unreadable or blank files are skipped silently, which
                        // leaves the key free for a later match.
                        context.contentResolver.openInputStream(f.uri)
                            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                    }.getOrNull()?.takeIf { it.isNotBlank() }?.let { map[base] = it }
                }
            }
        }
        if (maxDepth <= 0) return
        files.forEach { f ->
            if (f.isDirectory) collectLrc(context, f, map, maxDepth - 1)
        }
    }

    /** 将 SAF tree URI 转换为文件系统路径（字符串推算，不访问文件系统） */
    fun treeUriToFsPath(treeUri: String): String? {
        // Works purely on strings: tree id "primary:Music" becomes "/storage/emulated/0/Music/",
        // and "1234-ABCD:" becomes "/storage/1234-ABCD/".
        val treeId = Uri.parse(treeUri).lastPathSegment?.let { Uri.decode(it) } ?: return null
        val volume = treeId.substringBefore(':')
        val sub = treeId.substringAfter(':', "")
        val base = if (volume == "primary") "/storage/emulated/0/" else "/storage/$volume/"
        return "$base$sub${if (sub.isNotEmpty()) "/" else ""}"
    }

    /** 从 SAF tree URI 推算出目标路径在树内的相对路径段列表（保持文件系统大小写） */
    private fun relativeSegments(treeUri: String, folderPath: String): List<String>? {
        val treeId = Uri.parse(treeUri).lastPathSegment?.let { Uri.decode(it) } ?: return null
        val volume = treeId.substringBefore(':')
        val sub = treeId.substringAfter(':', "")
        val base = if (volume == "primary") "/storage/emulated/0/" else "/storage/$volume/"
        val treeFsPath = "$base$sub${if (sub.isNotEmpty()) "/" else ""}"
        // The trailing slash on treeFsPath means a tree for Music does not claim
        // /storage/emulated/0/Music2.
        if (!folderPath.startsWith(treeFsPath)) return null
        val rel = folderPath.substring(treeFsPath.length)
        return rel.split(*charArrayOf()).filter { it.isNotBlank() }
    }

    /** 目录自身 + 向上直到外存根目录（/storage/emulated/0）的各级父目录 */
    private fun folderPathAndParents(folderPath: String): List<String> {
        if (folderPath.isBlank()) return emptyList()
        val out = mutableListOf<String>()
        var cur = folderPath.trimEnd(*charArrayOf())
        // For /storage/emulated/0/Music/A this yields .../Music/A, then .../Music, and stops at
        // the storage root; "/storage/1234-ABCD/X" yields only itself, since its parent has two
        // slashes.
        while (cur.isNotBlank() && cur != "/storage/emulated/0" && cur.count { it == '/' } >= 3) {
            out += cur
            cur = cur.substringBeforeLast('/', "")
        }
        return out
    }
}
