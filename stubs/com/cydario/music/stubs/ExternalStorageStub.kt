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

/**
 * Stand-in for the device's external-storage documents provider (the folder trees that the system
 * picker grants) under Robolectric: document and child-document queries of tree URIs, and opening
 * a document. The primary volume is a real folder in the app's files dir; document ids are
 * "primary:<path>", as on the device. Register it with
 * Robolectric.setupContentProvider(ExternalStorageStub::class.java, ExternalStorageStub.AUTHORITY).
 */
class ExternalStorageStub : ContentProvider() {
    /** The real file behind a document id. */
    fun file(documentId: String) = File(context!!.filesDir, "primary/" + documentId.substringAfter(':'))

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val id = DocumentsContract.getDocumentId(uri)
        val ids = if (uri.lastPathSegment != "children") listOf(id)
        else file(id).list().orEmpty().sorted().map { if (id.endsWith(':')) id + it else "$id/$it" }
        return MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)).apply {
            for (child in ids) {
                val f = file(child)
                val values = mapOf(
                    Document.COLUMN_DOCUMENT_ID to child,
                    Document.COLUMN_DISPLAY_NAME to f.name,
                    Document.COLUMN_MIME_TYPE to type(f),
                    Document.COLUMN_SIZE to f.length(),
                    Document.COLUMN_LAST_MODIFIED to f.lastModified(),
                    Document.COLUMN_FLAGS to 0,
                )
                addRow(columnNames.map { values[it] })
            }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri) = type(file(DocumentsContract.getDocumentId(uri)))

    private fun type(f: File) = if (f.isDirectory) Document.MIME_TYPE_DIR else TYPES[f.extension.lowercase()] ?: "application/octet-stream"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        private val TYPES = mapOf("mp3" to "audio/mpeg", "wav" to "audio/wav", "flac" to "audio/flac", "jpg" to "image/jpeg", "png" to "image/png")
    }
}
