/*
 * Connects Compose screens to AppKeys and builds KeyboardShortcutGroup lists from a keymap. The
 * two composables register a handler or a leave guard for the current LocalWindow and remove it on
 * dispose. They read the latest lambda and flag through remembered state, so recomposition never
 * re-registers. shortcutGroups turns keyboard accels into shortcut rows per command group and
 * appends fixed chords that are handled outside the keymap.
 */
package dev.keel.android.ui

import android.view.KeyboardShortcutGroup
import android.view.KeyboardShortcutInfo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState

/** Registers [handler] for commands while this composable runs; a false return lets the key through. */
@Composable
fun AppKeyHandler(enabled: Boolean = true, handler: (AppCommand) -> Boolean) {
    val current = rememberUpdatedState(handler)
    val live = rememberUpdatedState(enabled)
    val window = LocalWindow.current
    // Keyed on window only: a new window unregisters and re-registers. A disabled handler stays
    // registered but answers false, so the command falls through to older handlers.
    DisposableEffect(window) { onDispose(AppKeys.register(window) { live.value && current.value(it) }) }
}

/**
 * Guards leaving this window while [active]: when AppKeys.leaving asks, the caller's [ask] is
 * invoked and the guard answers true; while inactive it answers false.
 */
@Composable
fun LeaveGuard(active: Boolean, ask: () -> Unit) {
    val current = rememberUpdatedState(active)
    val prompt = rememberUpdatedState(ask)
    val window = LocalWindow.current
    DisposableEffect(window) {
        // Answering true stops AppKeys.leaving at this guard, so older guards of the window are
        // not asked and only this prompt runs.
        onDispose(AppKeys.guard(window) { if (current.value) { prompt.value(); true } else false })
    }
}

/**
 * The keymap as KeyboardShortcutGroups, one per command group, followed by the fixed file browser
 * and terminal groups.
 *
 * A command without a keyboard accel is omitted, and groups left empty are dropped.
 */
fun shortcutGroups(map: AppKeymap): List<KeyboardShortcutGroup> {
    // Mouse accels are filtered out before they reach here, since a row holds only a keycode and
    // modifiers.
    fun shortcut(label: String, accel: Accel) = KeyboardShortcutInfo(label, accel.keyCode, accel.modifiers)
    // Fixed chords that are not part of the keymap.
    fun local(label: String, accel: String) = shortcut(label, Accel.parse(accel)!!)

    // groupBy keeps groups in the order of their first command in AppCommand.entries, and keeps
    // commands in entry order within each group.
    val groups = AppCommand.entries.groupBy(AppCommand::group).map { (name, commands) ->
        val rows = commands.mapNotNull { command -> map.accelFor(command)?.takeIf { !it.mouse }?.let { shortcut(command.label, it) } }
        KeyboardShortcutGroup(name, rows)
    }.filter { it.items.isNotEmpty() }

    // The fixed groups are always appended, even when the keymap binds nothing. A chord string
    // that Accel.parse cannot read throws when these groups are built.
    return groups + listOf(
        KeyboardShortcutGroup("File browser", listOf(
            local("Open", "Enter"),
            local("The folder above", "Backspace"),
            local("Back", "Alt+Left"),
            local("Forward", "Alt+Right"),
            local("Select from the cursor", "Shift+Down"),
            local("Select or deselect", "Ctrl+Space"),
            local("Select all", "Ctrl+A"),
            local("Invert the selection", "Ctrl+I"),
            local("Quick look", "Space"),
            local("Rename", "F2"),
            local("Delete", "Delete"),
            local("Actions for the item", "Shift+F10"),
            local("Copy", "Ctrl+C"),
            local("Cut", "Ctrl+X"),
            local("Paste", "Ctrl+V"),
            local("Undo", "Ctrl+Z"),
            local("Filter the names", "Ctrl+F"),
            local("Go to folder", "Ctrl+L"),
            local("Find files", "Ctrl+Shift+F"),
            local("Show hidden files", "Ctrl+Shift+."),
            local("New folder", "Ctrl+Shift+N"),
            local("New folder with the selection", "Ctrl+Alt+N"),
            local("Refresh", "Ctrl+R"),
            local("Send to the other pane", "F5"),
            local("The other pane", "Tab"),
        )),
        KeyboardShortcutGroup("Terminal", listOf(
            local("Paste", "Ctrl+Shift+V"),
            local("Bigger text", "Ctrl+Shift+="),
            local("Smaller text", "Ctrl+Shift+-"),
        )),
    )
}
