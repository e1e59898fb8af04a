package com.cydario.music.ui

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.playback.AudioOutputMode
import com.cydario.music.playback.AudioOutputRuntime
import com.cydario.music.ui.screens.AudioOutputItemContent
import com.cydario.music.ui.screens.AutoMixItem
import com.cydario.music.ui.screens.LauncherIconItem
import com.cydario.music.ui.screens.ReplayGainItemContent
import com.cydario.music.util.LauncherIconManager
import com.cydario.music.util.LauncherIconStyle
import com.cydario.music.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val rule = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = Prefs.get(context)

    // The compose rule's ComponentActivity is in no manifest here; register it before the rule starts it.
    @get:Rule val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(rule)

    /** The settings cards as SettingsScreen lists them, each opened by a tap on its title. */
    private fun showCards() {
        rule.setContent {
            val rg = remember { mutableStateOf(Prefs.replayGainMode(prefs)) }
            val output = remember { mutableStateOf(Prefs.audioOutputMode(prefs)) }
            val autoMix = remember { mutableStateOf(Prefs.autoMixEnabled(prefs)) }
            val icon = remember { mutableStateOf(LauncherIconManager.current(context)) }
            val runtime = remember { AudioOutputRuntime.info }
            // Held outside the list, as SettingsScreen holds them, so a card stays open while scrolled away.
            val open = remember { List(4) { mutableStateOf(false) } }
            LazyColumn {
                item { with(ReplayGainItemContent(open[0], rg, prefs)) { invoke() } }
                item {
                    val info = runtime.collectAsState()
                    with(AudioOutputItemContent(open[1], output, prefs, context, info)) { invoke() }
                }
                item { AutoMixItem(open[2], autoMix, prefs)(this) }
                item { LauncherIconItem(open[3], icon, context)(this) }
            }
        }
        listOf("重放增益 ReplayGain", "音频输出", "智能 AutoMix", "应用图标").forEach { tap(it) }
    }

    /** Scrolls the list to the text (a lazy list composes only what shows) and taps it. */
    private fun tap(text: String) {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    @Test
    fun eachChoiceIsStoredInPrefs() {
        showCards()
        tap("专辑增益")
        tap(AudioOutputMode.HiRes.label)
        rule.onNode(hasScrollAction()).performScrollToNode(isToggleable())
        rule.onNode(isToggleable()).performClick()
        rule.waitForIdle()
        assertEquals("album", Prefs.replayGainMode(prefs))
        assertEquals(AudioOutputMode.HiRes, Prefs.audioOutputMode(prefs))
        assertTrue(Prefs.autoMixEnabled(prefs))
    }

    @Test
    fun launcherIconChoiceEnablesThatActivityAndDisablesTheOthers() {
        showCards()
        tap(LauncherIconStyle.Disc.label)
        rule.waitForIdle()
        val pm = context.packageManager
        for (style in LauncherIconStyle.entries) {
            val state = pm.getComponentEnabledSetting(ComponentName(context, "${context.packageName}.${style.aliasName}"))
            val expected = if (style == LauncherIconStyle.Disc) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            assertEquals(style.name, expected, state)
        }
        assertEquals(LauncherIconStyle.Disc, LauncherIconManager.current(context))
    }
}
