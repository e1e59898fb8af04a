/*
 * Stores the launcher icon choice in preferences and applies it by switching activity-alias
 * components on and off; current falls back to Petal when the stored key matches no style.
 */
package com.cydario.music.util

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/** 启动器图标管理：读取/应用用户选择的图标样式（通过切换 activity-alias 实现）。 */
object LauncherIconManager {

    private const val PREF_KEY = "launcher_icon_style"

    fun current(context: Context): LauncherIconStyle {
        val key = Prefs.get(context).getString(PREF_KEY, LauncherIconStyle.Petal.key)
        return LauncherIconStyle.entries.firstOrNull { it.key == key } ?: LauncherIconStyle.Petal
    }

    /**
     * 应用所选样式：先启用对应 alias，再禁用其余。
     */
    fun apply(context: Context, selected: LauncherIconStyle) {
        val pm = context.packageManager
        // sortedBy on a Boolean puts the selected style first, because false sorts before true, so
        // its alias is enabled before the others are disabled.
        for (style in LauncherIconStyle.entries.sortedBy { it != selected }) {
            val state = if (style == selected)
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            val component = ComponentName(context, "${context.packageName}.${style.aliasName}")
            // DONT_KILL_APP keeps the running process alive while each alias changes state.
            pm.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP)
        }
        Prefs.get(context).edit().putString(PREF_KEY, selected.key).apply()
    }
}
