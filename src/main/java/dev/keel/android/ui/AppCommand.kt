/*
 * Lists the commands a keychord can trigger, each with a stored id, a display label, a default
 * chord in the text form Accel.parse reads, and a group name; AppKeymap saves chords under the id
 * and falls back to the default.
 */
package dev.keel.android.ui

import dev.keel.android.ui.nav.MainTab

/**
 * Every action Keel lets a keychord reach.
 */
enum class AppCommand(
    val id: String,
    val label: String,
    val default: String,
    val group: String,
) {
    /**
     * A blank default makes Accel.parse return null, so this command starts with no chord.
     */
    NewConnection("new-tab", "Connect to a host", "", "Sessions"),
    QuickConnect("quick-connect", "Quick connect", "", "Sessions"),
    NextSession("next-tab", "Next session", "Ctrl+Tab", "Sessions"),
    PrevSession("prev-tab", "Previous session", "Ctrl+Shift+Tab", "Sessions"),
    CloseSession("close-pane", "Close the session", "", "Sessions"),
    OpenFiles("open-files", "Browse the session's files", "", "Sessions"),
    Snippets("snippets-panel", "Snippets", "", "Sessions"),
    NewWindow("new-window", "New window", "", "Keel"),
    Hosts("goto-vault", "Hosts", "", "Keel"),
    Settings("settings", "Settings", "", "Keel"),
    Lock("lock", "Lock Keel", "", "Keel"),
    ;

    val leaves: Boolean get() = this == NewConnection || this == QuickConnect || this == Hosts || this == Settings

    /**
     * Snippets opens a tab even though leaves is false for it.
     */
    val tab: MainTab? get() = when (this) {
        QuickConnect, NewConnection, Hosts -> MainTab.Hosts
        Settings -> MainTab.Settings
        Snippets -> MainTab.Snippets
        else -> null
    }

    companion object {
        /**
         * Returns null for an unknown id, and the first match if two share one.
         */
        fun byId(id: String): AppCommand? = entries.find { it.id == id }
    }
}
