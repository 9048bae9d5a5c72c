/*
 * Converts between the stored theme string and ThemeMode; any unrecognized string reads as System,
 * which writes back as "system".
 */
package dev.keel.android.data

import dev.keel.android.ui.theme.ThemeMode
import dev.keel.core.model.AppSettings

val AppSettings.themeMode: ThemeMode
    get() = when (theme) {
        "dark" -> ThemeMode.Dark
        "light" -> ThemeMode.Light
        else -> ThemeMode.System
    }

fun ThemeMode.wire(): String = when (this) {
    ThemeMode.Dark -> "dark"
    ThemeMode.Light -> "light"
    ThemeMode.System -> "system"
}
