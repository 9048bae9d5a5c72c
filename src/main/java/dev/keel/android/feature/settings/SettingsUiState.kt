/*
 * Immutable snapshot of what the Settings screen shows: the theme choice, a colour toggle, counts,
 * a crash-report flag and ready-made summary text for each section.
 */
package dev.keel.android.feature.settings

import dev.keel.android.ui.theme.ThemeMode

/**
 * Every field has a default, so a bare SettingsUiState() can be shown at once, and changes make
 * new instances through copy.
 */
data class SettingsUiState(
    val theme: ThemeMode = ThemeMode.System,
    val useSystemColors: Boolean = false,
    val terminalSummary: String = "Keel night · 14 sp",
    val syncSummary: String = "Off",
    val securitySummary: String = "Master password",
    val knownHosts: Int = 0,
    val logs: Int = 0,
    val version: String = "",
    val sharedSummary: String = "Your Keel ID · share hosts with a team",
    val hasCrashReport: Boolean = false,
    val filesSummary: String = "Details view · taps: show the menu",
    val shortcutsSummary: String = "The usual keys, as on the desktop",
)
