/*
 * Turns file-browser key presses into commands and their effects, and tells whether input comes
 * from a directional pad or a television. fileKey maps a Press to a FileKey. cursorAfter turns
 * movement keys into a clamped list index, and rangeOf gives the contiguous run of paths between
 * two entries. goToPath resolves typed text through Moves.resolve. dpadForTests is shared global
 * state that, when set, replaces fromDpad's device check.
 */
package dev.keel.android.feature.sftp

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import dev.keel.core.sftp.Moves

/**
 * When non-null, fromDpad returns this lambda's answer for every event instead of reading the
 * device's keyboard type; it stays in force until set back to null.
 */
var dpadForTests: ((KeyEvent) -> Boolean)? = null

/** Which command, if any, this key press maps to. Pure — it needs no view
 *  and no key actually pressed. */
fun fileKey(p: Press, grid: Boolean): FileKey? {
    val k = p.key
    // Shift alone is not treated as a modifier here, so Shift+Enter and Shift+F10 still reach the
    // plain-key branch.
    val noMods = !p.ctrl && !p.alt
    return when {
        // In the Ctrl-only branch most letters require Shift to be up, while F, N and Period read
        // Shift to choose their command; the zoom keys ignore Shift, so Ctrl+Shift+= still zooms
        // in.
        p.ctrl && !p.alt -> when {
            k == Key.C && !p.shift -> FileKey.Copy
            k == Key.X && !p.shift -> FileKey.Cut
            k == Key.V && !p.shift -> FileKey.Paste
            k == Key.A && !p.shift -> FileKey.SelectAll
            k == Key.I && !p.shift -> FileKey.Invert
            k == Key.Z && !p.shift -> FileKey.Undo
            k == Key.R && !p.shift -> FileKey.Refresh
            k == Key.O && !p.shift -> FileKey.Compare
            k == Key.L && !p.shift -> FileKey.GoTo
            k == Key.F       -> if (p.shift) FileKey.Find else FileKey.Filter
            k == Key.N       -> if (p.shift) FileKey.NewFolder else null
            k == Key.Period && p.shift  -> FileKey.Hidden
            k == Key.Equals || k == Key.Plus || k == Key.NumPadAdd -> FileKey.ZoomIn
            k == Key.Minus || k == Key.NumPadSubtract              -> FileKey.ZoomOut
            k == Key.Spacebar && !p.shift -> FileKey.ToggleSelect
            else -> null
        }
        p.ctrl && p.alt -> when {
            k == Key.N && !p.shift -> FileKey.NewFolderWith
            else -> null
        }
        // Alt without Ctrl; Shift is not checked here, so Alt+Shift+Up also goes up.
        p.alt -> when {
            k == Key.DirectionUp    -> FileKey.GoUp
            k == Key.DirectionLeft  -> FileKey.Back
            k == Key.DirectionRight -> FileKey.Forward
            k == Key.Enter || k == Key.NumPadEnter -> FileKey.Details
            else -> null
        }
        else -> when {
            k == Key.DirectionDown  -> FileKey.Down
            k == Key.DirectionUp    -> FileKey.Up
            // Left and Right give null outside a grid, so in a list those keys map to no command.
            k == Key.DirectionLeft  -> if (grid) FileKey.Left else null
            k == Key.DirectionRight -> if (grid) FileKey.Right else null
            k == Key.PageDown       -> FileKey.PageDown
            k == Key.PageUp         -> FileKey.PageUp
            k == Key.MoveHome       -> FileKey.First
            k == Key.MoveEnd        -> FileKey.Last
            k == Key.Enter || k == Key.NumPadEnter -> if (p.shift) FileKey.OpenWith else FileKey.Open
            k == Key.F4 && !p.shift -> FileKey.Edit
            k == Key.Backspace && !p.shift -> FileKey.GoUp
            k == Key.Delete -> FileKey.Delete
            k == Key.F2     -> FileKey.Rename
            k == Key.F5     -> FileKey.SendToOther
            k == Key.Spacebar && !p.shift -> FileKey.QuickLook
            // The menu key, and shift+F10.
            (k == Key.F10 && p.shift) || k == Key.Menu -> FileKey.Menu
            k == Key.Escape && noMods -> FileKey.Escape
            k == Key.Tab && !p.shift -> FileKey.Tab
            // The hardware forward key steps forward like Alt+Right.
            k == Key.Forward -> FileKey.Forward
            else -> null
        }.takeIf { noMods }
    }
}

/** Where the cursor lands after `k`, clamped to the list. `null` for an empty
 *  list and for keys that do not move the cursor. `at` is -1 while the cursor
 *  is off the list; any move then lands on the first item. `perLine` is the
 *  number of items in a row. */
fun cursorAfter(k: FileKey, at: Int, count: Int, perLine: Int, page: Int): Int? {
    // An empty list returns null before clamping, since coerceIn(0, -1) would throw.
    if (count == 0) return null
    // A perLine of zero or less steps like one; page is guarded the same way below.
    val per = perLine.coerceAtLeast(1)
    return when (k) {
        // Example: at=5, perLine=4, count=7 gives Down 9, clamped to 6, and Up 1.
        FileKey.Down -> if (at < 0) 0 else at + per
        FileKey.Up -> if (at < 0) 0 else at - per
        FileKey.Right -> if (at < 0) 0 else at + 1
        FileKey.Left -> if (at < 0) 0 else at - 1
        FileKey.PageDown -> if (at < 0) 0 else at + page.coerceAtLeast(1)
        FileKey.PageUp -> if (at < 0) 0 else at - page.coerceAtLeast(1)
        // First and Last ignore at, so they work even while the cursor is off the list.
        FileKey.First -> 0
        FileKey.Last -> count - 1
        else -> return null
    }.coerceIn(0, count - 1)
}

/** The paths between `from` and `to`, both included. Relative to `from` when it
 *  is in the list, to `to` alone when it is not; empty when `to` is missing. */
fun rangeOf(paths: List<String>, from: String?, to: String): List<String> {
    // Start falls back to the index of to when from is null or not in paths, so the range is then
    // just [to].
    val start = from?.let { paths.indexOf(it).takeIf { i -> i >= 0 } ?: paths.indexOf(to) }
        ?: paths.indexOf(to)
    val end = paths.indexOf(to)
    if (start < 0 || end < 0) return emptyList()
    // Order follows the list whatever the direction: paths [a,b,c,d], from=d, to=b gives start 3,
    // end 1 and subList(1, 4) = [b,c,d], a view backed by paths.
    return paths.subList(minOf(start, end), maxOf(start, end) + 1)
}

/** Resolves what was typed for Ctrl+L against the current folder; an empty
 *  home stands for the root. */
fun goToPath(typed: String, here: String, home: String): String =
    Moves.resolve(typed.trim(), here, home.ifEmpty { "/" })

/** Whether the key came from a directional pad rather than a full keyboard;
 *  tests can override the answer through `dpadForTests`. */
fun fromDpad(e: KeyEvent): Boolean =
    dpadForTests?.invoke(e) ?: dpadOnly(e.device?.keyboardType)

/** A known device that is not an alphabetic keyboard counts as a directional
 *  pad; an unknown device does not. */
fun dpadOnly(keyboardType: Int?) = keyboardType != null && keyboardType != InputDevice.KEYBOARD_TYPE_ALPHABETIC

/** True on a television: by the configuration's UI mode, the UI mode service,
 *  or the leanback feature. */
fun isTv(context: Context): Boolean {
    // uiMode is masked to its type bits before comparing, since the same int also carries the
    // night-mode flags.
    if (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK ==
        Configuration.UI_MODE_TYPE_TELEVISION
    ) return true
    // The as? cast gives null when the service is absent, and the comparison below is then false.
    val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    if (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
    // The leanback feature is the last fallback when neither UI-mode check reports a television.
    return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
}
