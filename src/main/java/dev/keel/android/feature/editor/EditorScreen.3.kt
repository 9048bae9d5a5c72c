/*
 * Builds two pieces of the editor screen: a Save button for the confirm dialog, and a
 * find-and-replace bar. The Save button closes the dialog by clearing the shared visibility state
 * and then hands its states and callbacks to doSave. FindBar holds no state of its own. The caller
 * owns the query, replacement, match-case and replace-mode values and the match counts, and gets
 * every edit and action back through callbacks.
 */
package dev.keel.android.feature.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.components.SecondaryButton
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.monoMedium
import kotlinx.coroutines.CoroutineScope

/** Hides the dialog, then runs [action]. */
private fun hideDialogThen(
    action: () -> Unit,
    dialogVisible: MutableState<Boolean>,
) {
    // The flag is cleared before action runs, so the dialog is already hidden even if action
    // throws.
    dialogVisible.value = false
    action()
}

/** Dialog button that hides the dialog and saves. */
@Composable
private fun SaveConfirmButton(
    closeOnSave: Boolean,
    scope: CoroutineScope,
    write: (String, String, String) -> Unit,
    onDone: (Boolean) -> Unit,
    path: String,
    dialogVisible: MutableState<Boolean>,
    contentState: MutableState<String>,
    baselineState: MutableState<String>,
    messageState: MutableState<String>,
    savingState: MutableState<Boolean>,
) {
    // The click first hides the dialog and then starts the save, so the dialog is gone before
    // doSave receives the shared content, baseline, message and saving states.
    SecondaryButton("Save", {
        dialogVisible.value = false
        doSave(
            closeOnSave,
            scope,
            contentState,
            baselineState,
            messageState,
            write,
            onDone,
            path,
            savingState,
        )
    })
}

/** Find + replace bar — a find row and option chips that grow a replace row. a11y: buttons
 *  labelled, the match count is a live region. */
@Composable
private fun FindBar(
    query: String,
    onQuery: (String) -> Unit,
    count: String,
    none: Boolean,
    matchCase: Boolean,
    onMatchCase: (Boolean) -> Unit,
    replacing: Boolean,
    onReplacing: (Boolean) -> Unit,
    replacement: String,
    onReplacement: (String) -> Unit,
    hasMatches: Boolean,
    step: (Int) -> Unit,
    replaceOne: () -> Unit,
    replaceAll: () -> Unit,
    close: () -> Unit,
    findFocus: FocusRequester,
    replaceFocus: FocusRequester,
) {
    // The layout is a find row, then the option chips, then a replace row that appears only while
    // replacing is true.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Keel.colors.deck2)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Hardware Enter is caught in onPreviewKeyEvent, so the soft keyboard's Search action
            // (onSearch) is the other way to step forward.
            OutlinedTextField(
                value = query,
                onValueChange = onQuery,
                modifier =
                    Modifier
                        .weight(1f)
                        .focusRequester(findFocus)
                        .semantics { contentDescription = "Find" }
                        .onPreviewKeyEvent { key ->
                            // Enter steps forward, Shift+Enter steps back
                            if (key.type == KeyEventType.KeyDown && key.key == Key.Enter) {
                                // Direction is a signed step: Shift+Enter passes -1 and plain
                                // Enter passes +1. The caller applies it to its current match
                                // index.
                                step(if (key.isShiftPressed) -1 else 1)
                                // Returning true consumes the KeyDown, so the single-line field
                                // does not also handle Enter.
                                true
                            } else {
                                // Key-up events and every other key pass through, so typing and
                                // Enter's key-up are left to the text field.
                                false
                            }
                        },
                textStyle = monoMedium,
                singleLine = true,
                placeholder = { Text("Find") },
                isError = none,
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { step(1) }),
            )
            // count is shown exactly as the caller formats it. A polite live region lets screen
            // readers announce new counts without interrupting. When none is true, this text turns
            // coral and the field shows its error state.
            Text(
                count,
                Modifier
                    .padding(horizontal = 8.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.labelMedium,
                color = if (none) Keel.colors.coral else Keel.colors.ink3,
            )
            // Both navigation arrows stay disabled while hasMatches is false, so step is only
            // reached from them when there is something to move to.
            KeelIconButton(
                Icons.Rounded.KeyboardArrowUp,
                "Previous match",
                onClick = { step(-1) },
                enabled = hasMatches,
            )
            KeelIconButton(
                Icons.Rounded.KeyboardArrowDown,
                "Next match",
                onClick = { step(1) },
                enabled = hasMatches,
            )
            // Close has no enabled condition, so it always invokes close.
            KeelIconButton(
                Icons.Rounded.Close,
                "Close find",
                onClick = close,
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Each chip sends back the negated current value and shows nothing new until the
            // caller feeds that value back in as matchCase or replacing.
            FilterChip(
                selected = matchCase,
                label = { Text("Match case") },
                onClick = { onMatchCase(!matchCase) },
            )
            FilterChip(
                selected = replacing,
                label = { Text("Replace") },
                onClick = { onReplacing(!replacing) },
            )
        }
        // replaceFocus is attached only while this row is composed, so the caller must not request
        // focus on it before replacing is true and the row is laid out.
        if (replacing) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                OutlinedTextField(
                    value = replacement,
                    onValueChange = onReplacement,
                    modifier =
                        Modifier
                            .weight(1f)
                            .focusRequester(replaceFocus)
                            .semantics { contentDescription = "Replace with" }
                            .onPreviewKeyEvent { key ->
                                // Ctrl/Cmd+Alt+Enter replaces all, plain Enter replaces one
                                if (key.type == KeyEventType.KeyDown && key.key == Key.Enter) {
                                    // Replace-all needs Alt together with Ctrl or Meta. For
                                    // example, Cmd+Enter without Alt still calls replaceOne, and
                                    // so does any other Enter key-down.
                                    if ((key.isCtrlPressed || key.isMetaPressed) && key.isAltPressed) replaceAll() else replaceOne()
                                    // Enter is consumed here as well, so the soft keyboard's Done
                                    // action (onDone) is the other path to replaceOne.
                                    true
                                } else {
                                    false
                                }
                            },
                    textStyle = monoMedium,
                    singleLine = true,
                    placeholder = { Text("Replace with") },
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { replaceOne() }),
                )
                // Like the arrows, both replace buttons are gated on hasMatches.
                SecondaryButton("Replace", replaceOne, enabled = hasMatches)
                SecondaryButton("All", replaceAll, enabled = hasMatches)
            }
        }
    }
}
