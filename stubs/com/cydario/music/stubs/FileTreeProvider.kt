package com.cydario.music.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import org.robolectric.Robolectric

/**
 * Stand-in for the device's storage documents provider, from which the system folder picker grants
 * SAF trees: serves this machine's files read-only through the document URIs that DocumentFile
 * asks for (a document, a folder's children, opening a file), the document id being the absolute
 * path. A plain ContentProvider, as Robolectric's resolver reaches no DocumentsProvider's queries.
 * [register] installs it; [treeUri] is what the picker would return for a folder.
 */
class FileTreeProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.cydario.music.stubs.tree"

        fun register() {
            Robolectric.setupContentProvider(FileTreeProvider::class.java, AUTHORITY)
        }

        fun treeUri(dir: File) = DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.absolutePath).toString()

        private val COLUMNS = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS,
        )
        private val TYPES = mapOf("mp3" to "audio/mpeg", "wav" to "audio/wav", "flac" to "audio/flac", "jpg" to "image/jpeg", "png" to "image/png")

        private fun type(f: File) = if (f.isDirectory) Document.MIME_TYPE_DIR else TYPES[f.extension.lowercase()] ?: "application/octet-stream"
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val file = File(DocumentsContract.getDocumentId(uri))
        val files = if (uri.lastPathSegment == "children") file.listFiles().orEmpty().sortedBy { it.name } else listOf(file)
        return MatrixCursor(projection ?: COLUMNS).apply {
            for (f in files) {
                val values = mapOf(
                    Document.COLUMN_DOCUMENT_ID to f.absolutePath, Document.COLUMN_DISPLAY_NAME to f.name, Document.COLUMN_MIME_TYPE to type(f),
                    Document.COLUMN_SIZE to f.length(), Document.COLUMN_LAST_MODIFIED to f.lastModified(), Document.COLUMN_FLAGS to 0,
                )
                addRow(columnNames.map { values[it] })
            }
        }
    }

    override fun getType(uri: Uri) = type(File(DocumentsContract.getDocumentId(uri)))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
