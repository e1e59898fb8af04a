package com.cydario.music

import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.cydario.music.util.CoverResolver

open class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed first, so crashes in the later setup steps are still logged.
        installCrashLogger()
        enableEdgeToEdge()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        preferHighestRefreshRate()
        CoverResolver.primeMemoryIndex(this)
        setContent { CydarioApp() }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Reapplied each time focus returns, so the keyboard never resizes or pans the window.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }
    }

    private fun preferHighestRefreshRate() {
        @Suppress("DEPRECATION")
        val display = windowManager.defaultDisplay
        val currentMode = display.mode
        // Only modes with the current resolution qualify, so switching never changes the screen
        // size.
        val bestMode = display.supportedModes
            .filter {
                it.physicalWidth == currentMode.physicalWidth &&
                    it.physicalHeight == currentMode.physicalHeight
            }
            .maxByOrNull { it.refreshRate } ?: return
        // A gain of 0.5 Hz or less is ignored, so 60.3 over 60 keeps the current mode and 90 over
        // 60 switches.
        if (bestMode.refreshRate <= currentMode.refreshRate + 0.5f) return

        window.attributes = window.attributes.apply {
            preferredDisplayModeId = bestMode.modeId
        }
    }

    private fun installCrashLogger() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                val stack = java.io.StringWriter()
                error.printStackTrace(java.io.PrintWriter(stack))
                val text = "=== CydarioCrash @ ${System.currentTimeMillis()} ===\n" +
                    "Thread: ${thread.name}\n$stack\n"
                Log.e("CydarioCrash", text)
                // External storage can be unavailable, and then the crash is written to internal
                // files.
                val dir = getExternalFilesDir(null) ?: filesDir
                java.io.File(dir, "crash.txt").appendText(text)
            }
            // The previous handler still runs, so default crash handling and process exit go
            // ahead.
            previous?.uncaughtException(thread, error)
        }
    }
}
