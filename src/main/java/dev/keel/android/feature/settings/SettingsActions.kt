/*
 * Callbacks the Settings screen invokes on its host for navigation, locking, appearance and log
 * copying; openShortcuts and openFiles default to no-ops, so a host need not implement them.
 */
package dev.keel.android.feature.settings

import dev.keel.android.ui.theme.ThemeMode

/**
 * Actions the Settings screen hands to its host.
 */
interface SettingsActions {
    fun openTerminal()

    fun openKnownHosts()

    fun openShortcuts() = Unit

    /** Open the file manager. */
    fun openFiles() = Unit

    fun openSecurity()

    fun lockNow()

    fun setSystemColors(on: Boolean)

    fun setTheme(t: ThemeMode)

    fun openShared()

    fun openSync()

    fun openImportExport()

    fun openLogs()

    fun openAbout()

    fun copyLastErrorLog()
}
