/*
 * Builds the shortcuts settings screen: the route collects the keymap's key map as state and hands
 * the keymap's functions to a screen that holds only which command's dialog is open. Tapping a row
 * opens a recording dialog that switches off the app-wide shortcuts through AppKeys.recording
 * while it is open. The dialog turns a key press or a middle click into an Accel and warns when
 * another command already owns that key. It saves through onSet, onReset or onResetAll and clears
 * the open dialog afterwards. Two fixed lists of file-browser and terminal keys are shown below
 * for reading only.
 */
package dev.keel.android.feature.settings

import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.keel.android.ui.Accel
import dev.keel.android.ui.AppCommand
import dev.keel.android.ui.AppKeymap
import dev.keel.android.ui.AppKeys
import dev.keel.android.ui.LocalAppContainer
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.QuietButton
import dev.keel.android.ui.components.SecondaryButton
import dev.keel.android.ui.components.SectionHeader
import dev.keel.android.ui.components.scrolls
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.monoMedium

/**
 * The shortcuts settings screen: lists the app-wide commands with their keys, lets
 * each one be recorded anew or reset, and shows the fixed keys of the file browser
 * and the terminal for reading.
 */
@Composable
fun ShortcutsPrefsRoute(onDone: () -> Unit) {
    // The route is the only place that touches the keymap object; the screen below sees plain
    // values and lambdas, so it can run with any source of keys.
    val keymap = LocalAppContainer.current.keymap

    // The screen recomposes whenever the keymap publishes a new map, and collection pauses while
    // the lifecycle is below STARTED.
    val keys by keymap.keys.collectAsStateWithLifecycle()
    ShortcutsPrefsScreen(
        keys = keys,
        changed = keymap::changed,
        onSet = keymap::set,
        onReset = keymap::reset,
        onResetAll = keymap::resetAll,
        commandFor = keymap::commandFor,
        onBack = onDone,
    )
}

/** How a shortcut is shown to the user, with the mouse buttons spelled out. */
fun Accel.label(): String =
    toString()
        .replace("MouseMiddle", "Middle button")
        .replace("MouseBack", "Mouse Back button")
        .replace("MouseForward", "Mouse Forward button")

/** The summary shown for this section: how many shortcuts differ from the defaults. */
fun shortcutsSummary(map: Map<AppCommand, Accel>, keymap: AppKeymap): String {
    // Counts every command the keymap reports as changed, whatever is in the passed map; with
    // three changed commands n is 3.
    val n = AppCommand.entries.count(keymap::changed)

    // Picks the wording by count: 0 gives the default message, 1 the singular, and 3 gives "3
    // shortcuts changed".
    return when (n) {
        0 -> "The usual keys, as on the desktop"
        1 -> "1 shortcut changed"
        else -> "$n shortcuts changed"
    }
}

/**
 * Keeps no keymap of its own: keys, change flags and every edit come in as parameters, and a null
 * topInsets falls back to the default top app bar insets.
 */
@Composable
fun ShortcutsPrefsScreen(
    keys: Map<AppCommand, Accel?>,
    changed: (AppCommand) -> Boolean,
    onSet: (AppCommand, Accel?) -> Unit,
    onReset: (AppCommand) -> Unit,
    onResetAll: () -> Unit,
    commandFor: (Accel) -> AppCommand?,
    onBack: () -> Unit,
    topInsets: WindowInsets? = null,
) {
    /** The command being recorded a new key for, null when no dialog is open. */
    var recording by remember { mutableStateOf<AppCommand?>(null) }

    // contentWindowInsets is zero, so the Scaffold's padding covers only the top bar; the bottom
    // inset comes from navigationBarsPadding on the column.
    Scaffold(
        topBar = {
            KeelTopBar(title = "Shortcuts", onBack = onBack, windowInsets = topInsets ?: TopAppBarDefaults.windowInsets)
        },
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0),
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .scrolls()
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
        ) {
            // Caps the content at 720dp wide so rows don't stretch across large screens.
            Column(
                modifier = Modifier.widthIn(max = 720.dp),
            ) {
                Text(
                    "With a keyboard or a mouse (a tablet's, a Chromebook's, a phone on a hub " +
                        "with DeX). They work anywhere in Keel, before a terminal or a text " +
                        "field sees them, but not while a dialog is open.",
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = Keel.colors.ink3,
                    style = MaterialTheme.typography.bodySmall,
                )
                // groupBy keeps first-seen order, so sections and the rows within them follow the
                // declaration order of AppCommand.entries.
                for ((group, commands) in AppCommand.entries.groupBy { it.group }) {
                    SectionHeader(group)
                    for (command in commands) {
                        // A missing entry means the command has no key. The "(changed)" suffix is
                        // added separately, so a default key that was cleared shows "No shortcut
                        // (changed)".
                        val accel = keys[command]
                        KeelRow(
                            command.label,
                            subtitle = (accel?.label() ?: "No shortcut") + if (changed(command)) " (changed)" else "",
                            monoSubtitle = accel != null,
                            onClick = { recording = command },
                            action = "Change",
                        )
                    }
                }
                // The reset-all button appears only while at least one command differs from its
                // default.
                if (AppCommand.entries.any(changed)) {
                    QuietButton(
                        "Put every shortcut back as it was",
                        onResetAll,
                        Modifier.padding(horizontal = 8.dp),
                    )
                }

                SectionHeader("In the file browser")
                FixedKeys(FILE_KEYS)

                SectionHeader("In a terminal")
                FixedKeys(TERMINAL_KEYS)
            }
        }
    }

    // The dialog is composed outside the Scaffold while recording is set, and every way out of it
    // sets recording back to null, which removes it.
    recording?.let { command ->
        RecordDialog(
            command = command,
            accel = keys[command],
            commandFor = commandFor,
            onSave = {
                onSet(command, it)
                recording = null
            },
            onReset = {
                onReset(command)
                recording = null
            },
            onDismiss = { recording = null },
        )
    }
}

/** Keys with a function that isn't one of the laid-out commands, for reading only. */
@Composable
private fun FixedKeys(list: List<Pair<String, String>>) {
    // Each pair is (what it does, which keys), and both are shown as given, with the keys in
    // monospace.
    for ((action, keys) in list) {
        KeelRow(action, subtitle = keys, monoSubtitle = true)
    }
}

/**
 * Records one command's new key. Its state starts fresh each time it enters composition, because
 * the screen drops it entirely when recording becomes null.
 */
@Composable
private fun RecordDialog(
    command: AppCommand,
    accel: Accel?,
    commandFor: (Accel) -> AppCommand?,
    onSave: (Accel?) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Holds the last accepted key or middle click, and stays null until one arrives.
    var recorded by remember { mutableStateOf<Accel?>(null) }
    // Attached to the capture column so key events reach its onPreviewKeyEvent without a tap
    // first.
    val grab = remember { FocusRequester() }

    // Keep the app-wide shortcuts from acting on the keys while one is being recorded.
    DisposableEffect(Unit) {
        // Set when the dialog enters composition and cleared in onDispose, so it is reset however
        // the dialog closes: save, reset, dismiss or leaving the screen.
        AppKeys.recording = true

        onDispose { AppKeys.recording = false }
    }

    // commandFor tells which command now owns the recorded key, or null if none does.
    val taken = recorded?.let(commandFor)
    // Re-recording a command's own key is no conflict: if Ctrl+K already belongs to this command,
    // conflict stays null.
    val conflict = taken?.takeIf { it != command }

    // Save is enabled only for a recording that differs from the current key, so saving the same
    // key again is impossible.
    KeelDialog(
        title = command.label,
        onDismiss = onDismiss,
        confirmLabel = "Save",
        onConfirm = { onSave(recorded) },
        confirmEnabled = recorded != null && recorded != accel,
        extraAction = {
            Column {
                // Clearing is offered only when a key exists, and it saves null.
                if (accel != null) {
                    SecondaryButton("No shortcut", { onSave(null) })
                }
                // The reset button shows only when the current key differs from the parsed
                // default. An empty default is labelled "Back to none"; any other default is
                // parsed again for its label and must parse, given the !!.
                if (Accel.parse(command.default) != accel) {
                    val d = command.default
                    val label =
                        if (d.isEmpty()) {
                            "Back to none"
                        } else {
                            "Back to ${Accel.parse(d)!!.label()}"
                        }
                    QuietButton(label, onReset)
                }
            }
        },
        content = {
            // Runs inside the dialog's own composition, once the capture column below is placed,
            // so the keys reach it without a tap first.
            LaunchedEffect(Unit) { runCatching { grab.requestFocus() } }
            Text(
                "Now: ${accel?.label() ?: "none"}",
                color = Keel.colors.ink2,
                style = MaterialTheme.typography.bodyMedium,
            )
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 72.dp)
                    .focusRequester(grab)
                    .focusable()
                    .onPreviewKeyEvent {
                        // Escape and Back are left to close the dialog, unless a modifier
                        // is held or they come from a mouse (its Back button).
                        val native = it.nativeKeyEvent
                        // Only KeyDown is handled; key-up and other events return false and pass
                        // on.
                        if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // The mouse's Back button arrives as KEYCODE_BACK from a mouse source,
                        // which lets it be recorded instead of closing the dialog.
                        val fromMouse = native.isFromSource(InputDevice.SOURCE_MOUSE)
                        // Shift is not counted, so Shift+Escape still falls through and closes the
                        // dialog.
                        val chorded = native.isCtrlPressed || native.isAltPressed
                        // Plain keyboard Escape or Back returns false, leaving it to the dialog to
                        // close.
                        if ((native.keyCode == KeyEvent.KEYCODE_ESCAPE || native.keyCode == KeyEvent.KEYCODE_BACK) && !fromMouse && !chorded) {
                            return@onPreviewKeyEvent false
                        }
                        // Keys Accel.of rejects leave the recording as it was, but the event is
                        // still consumed, so nothing behind the dialog sees it.
                        Accel.of(native)?.let { recorded = it }
                        true
                    }
                    .pointerInput(Unit) {
                        // Each gesture's first event is read in the Initial pass, before child
                        // content sees it.
                        awaitEachGesture {
                            val press = awaitPointerEvent(PointerEventPass.Initial)
                            if (press.type == PointerEventType.Press && press.buttons.isTertiaryPressed) {
                                // The pointer's keyboard modifiers become Android meta flags for
                                // Accel.middle; Ctrl and Shift held give META_CTRL_ON or
                                // META_SHIFT_ON.
                                val m = press.keyboardModifiers
                                var mods = 0
                                if (m.isCtrlPressed) mods = mods or KeyEvent.META_CTRL_ON
                                if (m.isShiftPressed) mods = mods or KeyEvent.META_SHIFT_ON
                                if (m.isAltPressed) mods = mods or KeyEvent.META_ALT_ON
                                if (m.isMetaPressed) mods = mods or KeyEvent.META_META_ON
                                // A null from Accel.middle leaves the previous recording
                                // unchanged.
                                Accel.middle(mods)?.let { recorded = it }
                                // The middle-click is used up here and does nothing else.
                                press.changes.forEach { it.consume() }
                            }
                        }
                    }
                    .padding(vertical = 8.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
            ) {
                // Shows the captured key, or a dimmed prompt until one arrives; the live region
                // announces changes politely.
                Text(
                    recorded?.label() ?: "Press the keys…",
                    color = if (recorded == null) Keel.colors.ink3 else Keel.colors.ink,
                    style = monoMedium,
                )
                // Describes the keys the capture handlers above can record.
                Text(
                    "A key with Ctrl, Alt or Meta held (or F1 to F12), the mouse's Back or " +
                        "Forward button, or its middle button with Ctrl, Alt or Shift held.",
                    color = Keel.colors.ink3,
                    style = MaterialTheme.typography.bodySmall,
                )
                // conflict is only non-null when recorded is, since it comes from
                // commandFor(recorded), so the !! below holds.
                conflict?.let {
                    Text(
                        "${recorded!!.label()} is ${it.label} now; saving moves it here, and " +
                            "${it.label} has no shortcut.",
                        color = Keel.colors.signalText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

/**
 * Display text only, as (action, keys) pairs; nothing in this screen binds these keys.
 */
private val FILE_KEYS =
    listOf(
        "Move the cursor (with Shift: select)" to "\u2191 \u2193 (\u2190 \u2192 in the grid), Page Up, Page Down, Home, End",
        "Open" to "Enter",
        "Open with\u2026" to "Shift+Enter",
        "Edit in Keel" to "F4",
        "Details" to "Alt+Enter",
        "The folder above" to "Backspace, Alt+\u2191",
        "Back, forward" to "Alt+\u2190, Alt+\u2192, the mouse's Back and Forward buttons",
        "Select or deselect" to "Ctrl+Space",
        "Select all" to "Ctrl+A",
        "Invert the selection" to "Ctrl+I",
        "Quick look" to "Space",
        "Rename" to "F2",
        "Delete" to "Delete",
        "Actions for the item" to "Shift+F10, Menu key, right-click",
        "Copy, cut, paste" to "Ctrl+C, Ctrl+X, Ctrl+V",
        "Undo" to "Ctrl+Z",
        "Refresh" to "Ctrl+R",
        "Filter the names" to "Ctrl+F",
        "Go to folder" to "Ctrl+L, or type / or ~",
        "Find files" to "Ctrl+Shift+F",
        "Show hidden files" to "Ctrl+Shift+.",
        "New folder" to "Ctrl+Shift+N",
        "New folder with the selection" to "Ctrl+Alt+N",
        "Send to the other pane" to "F5",
        "The other pane" to "Tab",
        "Compare" to "Ctrl+O",
        "Bigger, smaller" to "Ctrl+=, Ctrl+-, Ctrl+wheel",
        "Jump to a name" to "Type its first letters",
    )

/**
 * Terminal keys, also display-only (action, keys) pairs shown under "In a terminal".
 */
private val TERMINAL_KEYS =
    listOf(
        "Paste" to "Ctrl+Shift+V, right-click (with nothing selected), middle-click",
        "Copy what's selected" to "Right-click",
        "Select" to "Press and drag with the mouse",
        "Bigger, smaller text" to "Ctrl+Shift+=, Ctrl+Shift+-, Ctrl+wheel",
    )
