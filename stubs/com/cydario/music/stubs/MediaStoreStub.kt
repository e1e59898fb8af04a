package com.cydario.music.stubs

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for the device's MediaStore provider (authority "media") under Robolectric. Audio and
 * Downloads rows live in one in-memory SQLite table; `_data` is the real file a row stands for.
 * Register it with Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY).
 */
class MediaStoreStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY, kind TEXT, _display_name TEXT, title TEXT, " +
                "artist TEXT, album_artist TEXT, album TEXT, album_id INTEGER, duration INTEGER, " +
                "_size INTEGER, date_added INTEGER, date_modified INTEGER, _data TEXT, relative_path TEXT, " +
                "bitrate INTEGER, year INTEGER, track INTEGER, genre TEXT, is_music INTEGER DEFAULT 1, mime_type TEXT)",
        )
        return true
    }

    // A row's kind is its collection path: "external/audio/media", "external/downloads".
    private fun kind(uri: Uri) = uri.pathSegments.filter { it.toLongOrNull() == null }.joinToString("/")

    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String, Array<String>> {
        val id = uri.lastPathSegment?.toLongOrNull()
        val clauses = listOfNotNull("kind = ?", id?.let { "_id = ?" }, selection?.let { "($it)" })
        return clauses.joinToString(" AND ") to (listOfNotNull(kind(uri), id?.toString()) + args.orEmpty()).toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val (w, a) = where(uri, selection, args)
        return db.query("files", projection, w, a, null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values).apply { put("kind", kind(uri)) }
        // A Downloads row gets its file under Download/ of the primary volume that ExternalStorageStub serves, as on the device.
        if (!row.containsKey("_data")) {
            val dir = File(context!!.filesDir, "primary/" + (row.getAsString("relative_path") ?: "")).apply { mkdirs() }
            row.put("_data", File(dir, row.getAsString("_display_name")).path)
        }
        return ContentUris.withAppendedId(uri, db.insert("files", null, row))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val (w, a) = where(uri, selection, args)
        return db.update("files", values, w, a)
    }

    /** Deletes the rows and their files, as MediaStore does. */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        query(uri, arrayOf("_data"), selection, args, null).use { c -> while (c.moveToNext()) File(c.getString(0)).delete() }
        val (w, a) = where(uri, selection, args)
        return db.delete("files", w, a)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf("_data"), null, null, null).use { c -> if (c.moveToFirst()) c.getString(0) else null }
            ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null

    /**
     * MediaStore.createDeleteRequest: the system's consent screen as a PendingIntent (the uris ride
     * in its extras). Here the caller that answers it plays the system: it deletes on approval.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_delete_request") return null
        val intent = Intent("com.cydario.music.stubs.DELETE_REQUEST").putExtras(extras ?: Bundle())
        return Bundle().apply { putParcelable("result", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)) }
    }
}
