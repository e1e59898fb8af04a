package com.cydario.music.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.playback.PlaybackService
import com.cydario.music.stubs.AppHost
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Put outside a compose rule: builds ServiceLocator over this test's application (it is built once
 * per process and Robolectric keeps it from test to test), registers the compose rule's
 * ComponentActivity (in no manifest here) and serves the real playback service's binder to the view
 * model's controller; the service is destroyed after the test.
 */
class PlaybackServiceRule : TestRule {
    private val context: Application = ApplicationProvider.getApplicationContext()
    lateinit var controller: ServiceController<PlaybackService>
    val service: PlaybackService get() = controller.get()

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            AppHost.rebuildServices(context)
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
            controller = Robolectric.buildService(PlaybackService::class.java).create()
            val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
            shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, PlaybackService::class.java), binder)
            try { base.evaluate() } finally { controller.destroy() }
        }
    }
}
