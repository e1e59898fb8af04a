/*
 * Robolectric tests of MediaScanner and LibraryRepository, run against a MediaStoreStub provider
 * and a database from AppDatabase.create. Each test writes tagged WAV files under filesDir, lists
 * them as MediaStore rows titled with the bare file names, and then scans. An asserted tag title
 * therefore shows that the file's own tags were read. scanThree is the shared fixture: three songs
 * over two artists, albums and genres, sorted by title so tests can destructure them as a, b and
 * c.
 */
package com.cydario.music.data

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore.AUTHORITY
import android.provider.MediaStore.Audio.Media
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.data.db.AppDatabase
import com.cydario.music.data.db.FolderRef
import com.cydario.music.data.model.PlaybackSourceMode
import com.cydario.music.data.model.QueueEntity
import com.cydario.music.data.model.QueueSlots
import com.cydario.music.data.model.Track
import com.cydario.music.data.repository.LibraryRepository
import com.cydario.music.data.repository.deleteExternalLyricsFile
import com.cydario.music.data.repository.deleteTrackFileDirect
import com.cydario.music.data.repository.observeArtists
import com.cydario.music.data.scanner.MediaScanner
import com.cydario.music.data.scanner.ScanState
import com.cydario.music.data.scanner.TagEdits
import com.cydario.music.data.scanner.TagReader
import com.cydario.music.stubs.MediaStoreStub
import com.cydario.music.util.Prefs
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Registered under MediaStore's authority, so the content resolver sends the inserts, deletes
     * and queries here to the stub.
     */
    private val media = Robolectric.setupContentProvider(MediaStoreStub::class.java, AUTHORITY)
    // Built as ServiceLocator.init builds them.
    private val db = AppDatabase.create(context)
    private val repo = LibraryRepository(context, db)
    private val scanner = MediaScanner(context, db)
    /**
     * Its folder name "Set" is what the folder browse check expects. mkdirs runs before any song
     * is written.
     */
    private val dir = File(context.filesDir, "Music/Set").apply { mkdirs() }

    @After fun close() = db.close()

    /** A short silent PCM WAV carrying the given tags, listed as a MediaStore audio row. */
    private fun addSong(name: String, title: String, artist: String, album: String, genre: String, track: Int): Uri {
        val f = File(dir, "$name.wav")
        // Written in little-endian order. The whole backing array goes to disk, including any
        // bytes after the last put.
        f.writeBytes(ByteBuffer.allocate(844).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(836)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(800).array())
        // jaudiotagger reads the file, creates a tag if there is none, and commit writes the four
        // fields back into the file.
        AudioFileIO.read(f).apply {
            tagOrCreateAndSetDefault.apply {
                setField(FieldKey.TITLE, title); setField(FieldKey.ARTIST, artist)
                setField(FieldKey.ALBUM, album); setField(FieldKey.GENRE, genre)
            }
            commit()
        }
        // The row's TITLE is the file name, not the tag title. DATE_ADDED reuses the track value,
        // and every song shares ALBUM_ID 7. A null insert result fails the test at the !!.
        return context.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(Media.DATA, f.path); put(Media.DISPLAY_NAME, f.name); put(Media.TITLE, name)
            put(Media.ALBUM, album); put(Media.ALBUM_ID, 7); put(Media.TRACK, track)
            put(Media.SIZE, f.length()); put(Media.DATE_ADDED, track)
        })!!
    }

    private fun scanThree(): List<Track> = runBlocking {
        addSong("a", "Alpha", "X", "One", "Rock", 1002)
        // Beta's artist differs from Alpha's only in case, and its track value 1001 is below
        // Alpha's 1002.
        addSong("b", "Beta", "x", "One", "Rock", 1001)
        addSong("c", "Gamma", "Y", "Two", "Jazz", 1)
        scanner.fullScan()
        repo.observeAllTracks().first().sortedBy { it.title }
    }

    @Test
    fun scanFillsDatabaseKeepsUserDataAndDropsVanishedFiles() = runBlocking {
        val (a, b, c) = scanThree()
        assertEquals(ScanState.Done(3), scanner.scanState.value)
        // Titles come from the files' tags (WAV is always read deep), TRACK splits into disc and number.
        assertEquals(listOf("Alpha", "Beta", "Gamma"), listOf(a.title, b.title, c.title))
        // Alpha's TRACK value 1002 gives disc 1, track 2.
        assertEquals(listOf(1, 2), listOf(a.discNo, a.trackNo))
        repo.bumpPlayCount(b.id)
        // Only c's MediaStore row is deleted and its file stays, yet the next full scan still
        // drops the track.
        media.delete(Uri.parse(c.uri), null, null)
        scanner.fullScan()
        assertEquals(listOf(a.id, b.id), repo.observeAllTracks().first().map { it.id }.sorted())
        // b's play count of 1 survives the rescan.
        assertEquals(1, repo.trackById(b.id)!!.playCount)
    }

    @Test
    fun scanKeepsOnlyTheFoldersChosenInSettings() = runBlocking {
        addSong("a", "Alpha", "X", "One", "Rock", 1)
        context.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            // This row points at a path with no file behind it, under the primary volume's Music
            // folder.
            put(Media.DATA, "/storage/emulated/0/Music/Set/d.mp3"); put(Media.TITLE, "Delta")
        })
        // The tree URI's document id is primary:Music. a's file lies under filesDir, outside it,
        // so only Delta stays, even without a file.
        Prefs.setScanFolders(Prefs.get(context), setOf("content://com.android.externalstorage.documents/tree/primary%3AMusic"))
        scanner.fullScan()
        assertEquals(listOf("Delta"), repo.observeAllTracks().first().map { it.title })
    }

    @Test
    fun browseQueriesGroupAndSort() = runBlocking {
        scanThree()
        assertEquals(listOf("One" to 2, "Two" to 1), repo.observeAlbums().first().map { it.album to it.trackCount })
        // The artist match ignores case and takes in Beta's "x". Beta, with the lower track value,
        // comes first.
        assertEquals(listOf("Beta", "Alpha"), repo.observeByArtist("X").first().map { it.title })
        assertEquals(listOf("X", "Y"), repo.observeArtists().first())
        assertEquals(listOf("Jazz", "Rock"), repo.observeGenres().first())
        // The genre match ignores case: "rock" finds both Rock songs.
        assertEquals(listOf("Alpha", "Beta"), repo.observeByGenre("rock").first().map { it.title })
        // Search matches inside titles: "amm" finds Gamma.
        assertEquals(listOf("Gamma"), repo.search("amm").first().map { it.title })
        assertEquals(listOf(FolderRef(dir.path, "Set")), repo.observeFolders().first())
        assertEquals(3, repo.observeByFolder(dir.path).first().size)
    }

    @Test
    fun playlistIsCreatedFilledCountedAndDeleted() = runBlocking {
        val (a, b, c) = scanThree()
        // The stored name comes back with the spaces trimmed.
        assertEquals("Mix", repo.createPlaylist(" Mix ", listOf(a, b)))
        // The favorite playlist, made with the database, stands beside it.
        val id = repo.observePlaylists().first().single { !it.isFavorite }.id
        // b is already in the playlist, so only c is added.
        assertEquals(1, repo.addTracksToPlaylist(id, listOf(b, c)))
        assertEquals(mapOf(id to 3), repo.observePlaylistTrackCounts().first())
        repo.removeFromPlaylist(id, setOf(a.id))
        assertEquals(listOf(b, c), repo.playlistTracks(id))
        repo.deletePlaylist(id)
        assertEquals(listOf(true), repo.observePlaylists().first().map { it.isFavorite })
        // The favorite playlist is left, but it has no entry in the count map.
        assertEquals(emptyMap<Long, Int>(), repo.observePlaylistTrackCounts().first())
    }

    @Test
    fun queueSavedInASlotComesBack() = runBlocking {
        // The index and position differ from the local slot's defaults. Loading the Online slot
        // must return exactly this entity, not the local one saved after it.
        val online = QueueEntity(QueueSlots.ONLINE, "online", "[]", currentIndex = 2, positionMs = 1500)
        repo.saveQueue(online)
        repo.saveQueue(QueueEntity(QueueSlots.LOCAL, "local", "[]"))
        assertEquals(online, repo.loadQueue(PlaybackSourceMode.Online))
    }

    @Test
    fun exportedM3uIsReadBack() = runBlocking {
        val tracks = scanThree()
        val id = repo.createPlaylist("Mix")
        // The tracks are added in reverse title order, so the import must keep the file's order
        // rather than sort it.
        repo.addToPlaylist(id, tracks.reversed().map { it.id })
        assertEquals(3, repo.importM3u(repo.exportM3u(id)!!))
        // The imported playlist is the one that is neither the exported one nor the favorite.
        val imported = repo.observePlaylists().first().first { it.id != id && !it.isFavorite }.id
        assertEquals(tracks.reversed(), repo.playlistTracks(imported))
    }

    @Test
    fun editedTagsReachFileAndDatabase() = runBlocking {
        val a = scanThree().first()
        repo.updateTags(a, TagEdits(title = "Alef"))
        assertEquals("Alef", TagReader.readDeep(context, a).title)
        assertEquals("Alef", repo.trackById(a.id)!!.title)
        // An edit of the genre alone leaves the MediaStore row's title as it was.
        repo.updateTags(repo.trackById(a.id)!!, TagEdits(genre = "Jazz"))
        context.contentResolver.query(Uri.parse(a.uri), arrayOf(Media.TITLE), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("Alef", it.getString(0))
        }
    }

    @Test
    fun deepEnhanceRereadsTagsAndReportsProgress() = runBlocking {
        val a = scanThree().first()
        // Blanking the stored genre shows that deepEnhance reads "Rock" back from the file's tag.
        db.trackDao().upsert(a.copy(genre = ""))
        val progress = mutableListOf<Pair<Int, Int>>()
        repo.deepEnhance { i, n -> progress += i to n }
        assertEquals("Rock", repo.trackById(a.id)!!.genre)
        assertEquals(3 to 3, progress.last())
    }

    @Test
    fun startupRepairRereadsGarbledWaveText() = runBlocking {
        val a = scanThree().first()
        // A title with question marks is stored over Alpha. The two startup passes run in this
        // order and restore the title from the WAV's tag.
        db.trackDao().upsert(a.copy(title = "Al??"))
        repo.normalizeStoredText()
        repo.repairStoredWaveTags()
        assertEquals("Alpha", repo.trackById(a.id)!!.title)
    }

    @Test
    fun deletingTheFileRemovesItsRowAndLyrics() = runBlocking {
        val a = scanThree().first()
        // A lyrics file beside the audio, with the same base name "a".
        val lrc = File(dir, "a.lrc").apply { writeText("[00:01]la") }
        assertTrue(repo.deleteExternalLyricsFile(a))
        assertFalse(lrc.exists())
        assertTrue(repo.deleteTrackFileDirect(a))
        assertFalse(File(a.filePath).exists())
        assertNull(repo.trackById(a.id))
    }
}
