/*
 * Builds the terminal screen's overflow menu entries. Five general actions always appear. When a
 * session tab is given, a divider and three actions for that tab follow, each passed the tab's id.
 * The shared MutableState acts as the menu's open flag: writing false dismisses the menu. Each
 * click lambda is remembered, so it is reused across recompositions until its keys change.
 */
package dev.keel.android.terminal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.ViewList
import androidx.compose.material.icons.rounded.WrapText
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dev.keel.android.ui.theme.KeelColors

// Overflow menu items of the terminal screen. Each item closes the menu before it acts;
// the session items only show while a session tab is selected.
@Composable
internal fun TerminalMenuContent(
    actions: TerminalActions,
    ui: SessionTabUi?,
    c: KeelColors,
    state: MutableState<Boolean>,
    scope: ColumnScope
) {
    // The remember key is actions alone, so this lambda is rebuilt only when a different actions
    // instance arrives.
    DropdownMenuItem(
        text = { Text("Paste") },
        onClick = remember(actions) {
            {
                // The flag is cleared before the action runs, so the menu is already closing even
                // if the action throws.
                state.value = false
                actions.paste()
            }
        },
    )
    DropdownMenuItem(
        text = { Text("Copy terminal") },
        onClick = remember(actions) {
            {
                state.value = false
                actions.copyAll()
            }
        },
    )
    DropdownMenuItem(
        text = { Text("Snippets") },
        onClick = remember(actions) {
            {
                state.value = false
                actions.openSnippets()
            }
        },
    )
    DropdownMenuItem(
        text = { Text("Font bigger") },
        onClick = remember(actions) {
            {
                state.value = false
                actions.fontBigger()
            }
        },
    )
    DropdownMenuItem(
        text = { Text("Font smaller") },
        onClick = remember(actions) {
            {
                state.value = false
                actions.fontSmaller()
            }
        },
    )
    // A null ui drops the divider and all three session items, leaving only the five general
    // entries.
    if (ui != null) {
        HorizontalDivider(color = c.riggingSoft)
        DropdownMenuItem(
            text = { Text("Toggle mosh") },
            onClick = remember(actions, ui) {
                {
                    state.value = false
                    actions.moshToggle(ui.id)
                }
            },
            trailingIcon = { Icon(Icons.Rounded.ViewList, null) },
        )
        DropdownMenuItem(
            text = { Text("Word wrap") },
            onClick = remember(actions, ui) {
                {
                    state.value = false
                    actions.toggleWrap(ui.id)
                }
            },
            trailingIcon = { Icon(Icons.Rounded.WrapText, null) },
        )
        DropdownMenuItem(
            text = { Text("Disconnect", color = c.coral) },
            onClick = remember(actions, ui) {
                {
                    state.value = false
                    actions.disconnect(ui.id)
                }
            },
            trailingIcon = { Icon(Icons.Rounded.PowerSettingsNew, null, tint = c.coral) },
        )
    }
}
