/*
 * Process-wide registry of the database, repositories, scanner, audio effects and visualizer. init
 * fills them, and they are shared through lateinit properties. A background scope runs one-time
 * startup maintenance.
 */
package com.cydario.music

import android.app.Application
import android.content.Context
import com.cydario.music.data.db.AppDatabase
import com.cydario.music.data.jam.JamRepository
import com.cydario.music.data.online.EnhancedNeteaseApi
import com.cydario.music.data.online.NeteaseRepository
import com.cydario.music.data.repository.LibraryRepository
import com.cydario.music.data.scanner.MediaScanner
import com.cydario.music.playback.AudioEffects
import com.cydario.music.playback.VisualizerHolder
import com.cydario.music.util.CoverResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ServiceLocator {
    /**
     * Reading any of these before init throws UninitializedPropertyAccessException.
     */
    lateinit var db: AppDatabase
    lateinit var repository: LibraryRepository
    lateinit var neteaseRepository: NeteaseRepository
    lateinit var jamRepository: JamRepository
    lateinit var scanner: MediaScanner
    lateinit var audioEffects: AudioEffects
    lateinit var visualizer: VisualizerHolder

    /**
     * SupervisorJob keeps one failing child from cancelling the others. Work in this scope runs on
     * the IO dispatcher.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var initialized = false

    fun init(context: Application) {
        // Repeated calls return early, so the first instances stay in place.
        if (initialized) return
        db = AppDatabase.create(context)
        repository = LibraryRepository(context, db)
        neteaseRepository = NeteaseRepository(EnhancedNeteaseApi(context), context)
        jamRepository = JamRepository(context)
        CoverResolver.primeMemoryIndex(context)
        scanner = MediaScanner(context, db)
        audioEffects = AudioEffects(context)
        visualizer = VisualizerHolder()
        initialized = true

        // One-time repair of stored track text and wave tags. It waits 30 seconds after
        // startup and is postponed while the visualizer is receiving data.
        val startupMaintenance = context.getSharedPreferences("cydario_startup_maintenance", Context.MODE_PRIVATE)
        if (!startupMaintenance.getBoolean("text_wave_repair_v1", false)) {
            scope.launch {
                delay(30_000)
                while (visualizer.hasData.value) {
                    delay(15_000)
                }
                repository.normalizeStoredText()
                repository.repairStoredWaveTags()
                // The done flag is written only after both repairs finish. If the process dies
                // before that, the repair runs again at the next start.
                startupMaintenance.edit().putBoolean("text_wave_repair_v1", true).apply()
            }
        }
    }
}
