/*
 * Invisible hop activity. It opens the app through the launcher alias that LauncherIconManager
 * reports as current, bringing an existing task forward, then finishes at once with no transition
 * animation.
 */
package com.cydario.music

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import com.cydario.music.util.LauncherIconManager

class MediaEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activeIcon = LauncherIconManager.current(this)
        val launchIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            // The alias is addressed as the package name plus the alias name.
            component = ComponentName(this@MediaEntryActivity, "$packageName.${activeIcon.aliasName}")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // If that component cannot be started, the package's default launch intent is used
        // instead; when none exists, nothing is started.
        runCatching { startActivity(launchIntent) }.onFailure {
            packageManager.getLaunchIntentForPackage(packageName)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(this)
            }
        }
        finish()
        overridePendingTransition(0, 0)
    }

    companion object {
        const val ACTION_OPEN_FROM_MEDIA = "com.cydario.music.action.OPEN_FROM_MEDIA"
    }
}
