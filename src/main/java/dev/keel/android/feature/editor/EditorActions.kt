/*
 * Implements the editor's text actions (edits, find and replace, undo and redo, saving) over
 * Compose state holders that the caller owns. Text edits go through change, which records the
 * previous value in EditHistory and bumps the changes counter. The find helpers keep selectedMatch
 * as a character offset rather than a match index, and bump searchTick so the caller can recompute
 * the matches. The replace helpers edit through change with discrete set, while undo and redo
 * restore values from the history. doSave runs a single save coroutine at a time, guarded by the
 * saving flag.
 */
package dev.keel.android.feature.editor

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.SecondaryButton
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.monoMedium
import dev.keel.core.sftp.TextFiles
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Applies [value] to the editor, recording the previous value in [history] when the text changes. */
internal fun change(
    history: EditHistory,
    editor: MutableState<TextFieldValue>,
    changes: MutableIntState,
    value: TextFieldValue,
    discrete: Boolean = false,
) {
  // Only text differences are recorded, so caret or selection moves never enter the history or
  // bump changes.
  if (value.text != editor.value.text) {
    // The old value is recorded before it is overwritten, so undoing restores both the earlier
    // text and its selection.
    history.record(editor.value, System.currentTimeMillis(), discrete)
    changes.intValue++
  }
  editor.value = value
}

/** Selects the match at [index], if there is one. */
internal fun selectMatch(matches: List<IntRange>, editor: MutableState<TextFieldValue>, index: Int) {
  val range = matches.getOrNull(index) ?: return
  // Match ranges are inclusive, so the end is last + 1: a match at 4..6 selects TextRange(4, 7).
  editor.value = editor.value.copy(selection = TextRange(range.first, range.last + 1))
}

/**
 * Shows the find bar (and the replace row when [withReplace]). A short single-line
 * selection becomes the query.
 */
internal fun openFind(
    scope: CoroutineScope,
    editor: MutableState<TextFieldValue>,
    findQuery: MutableState<String>,
    selectedMatch: MutableIntState,
    replaceVisible: MutableState<Boolean>,
    findVisible: MutableState<Boolean>,
    searchTick: MutableIntState,
    replaceFocus: FocusRequester,
    findFocus: FocusRequester,
    withReplace: Boolean,
) {
  val selection = editor.value.selection
  val picked =
      if (selection.collapsed) "" else editor.value.text.substring(selection.min, selection.max)
  // A selection that is empty, spans lines or is longer than 200 characters leaves the previous
  // query unchanged.
  if (picked.isNotEmpty() && !picked.contains('\n') && picked.length <= 200) {
    findQuery.value = picked
  }
  // This is a character offset (the selection start), not an index into the matches.
  selectedMatch.intValue = selection.min
  if (withReplace) replaceVisible.value = true
  findVisible.value = true
  searchTick.intValue++
  scope.launch {
    // Waits 50 ms so the bar that was just shown can be composed before focus is requested.
    delay(50L)
    // A failed focus request is ignored.
    runCatching {
      // The replace field gets focus only when there is already a query to replace; otherwise
      // focus goes to the find field.
      if (withReplace && findQuery.value.isNotEmpty()) replaceFocus.requestFocus()
      else findFocus.requestFocus()
    }
  }
}

/** Moves [delta] matches from [current], wrapping at either end; opens the find bar if it is hidden. */
internal fun step(
    matches: List<IntRange>,
    current: Int,
    say: (String) -> Unit,
    findVisible: MutableState<Boolean>,
    scope: CoroutineScope,
    editor: MutableState<TextFieldValue>,
    findQuery: MutableState<String>,
    selectedMatch: MutableIntState,
    replaceVisible: MutableState<Boolean>,
    searchTick: MutableIntState,
    replaceFocus: FocusRequester,
    findFocus: FocusRequester,
    delta: Int,
) {
  // When the bar is hidden, the first next or previous press only opens it and does not move.
  if (!findVisible.value) {
    openFind(
        scope,
        editor,
        findQuery,
        selectedMatch,
        replaceVisible,
        findVisible,
        searchTick,
        replaceFocus,
        findFocus,
        false,
    )
    return
  }
  if (matches.isEmpty()) return
  // With three matches, current 2 and delta 1 give 3, which wraps to 0; current 0 and delta -1
  // give -1, which wraps to 2.
  var index = current + delta
  if (index >= matches.size) {
    say("Back at the top.")
    index = 0
  }
  if (index < 0) {
    say("Back at the end.")
    index = matches.size - 1
  }
  // The offset of the match start is kept so the caller can find this match again after
  // recomputing.
  selectedMatch.intValue = matches[index].first
  selectMatch(matches, editor, index)
  searchTick.intValue++
}

/** Hides the find bar, keeps the current match selected and returns focus to [focus]. */
internal fun closeFind(
    matches: List<IntRange>,
    current: Int,
    findVisible: MutableState<Boolean>,
    replaceVisible: MutableState<Boolean>,
    editor: MutableState<TextFieldValue>,
    focus: FocusRequester,
) {
  findVisible.value = false
  replaceVisible.value = false
  // An out-of-range index leaves the selection as it is, but the bar still closes.
  val range = matches.getOrNull(current)
  if (range != null) {
    editor.value = editor.value.copy(selection = TextRange(range.first, range.last + 1))
  }
  runCatching { focus.requestFocus() }
}

/** Replaces the current match and puts the caret after the replacement. */
internal fun replaceOne(
    matches: List<IntRange>,
    current: Int,
    editor: MutableState<TextFieldValue>,
    replaceText: MutableState<String>,
    history: EditHistory,
    changes: MutableIntState,
    selectedMatch: MutableIntState,
    searchTick: MutableIntState,
) {
  val range = matches.getOrNull(current) ?: return
  val text = editor.value.text
  // With the text "a cat", the match 2..4 and the replacement "dog", the result is "a dog" and the
  // caret lands at 5.
  val replaced = text.substring(0, range.first) + replaceText.value + text.substring(range.last + 1)
  change(
      history,
      editor,
      changes,
      TextFieldValue(replaced, TextRange(range.first + replaceText.value.length)),
      true,
  )
  // Pointing past the replacement makes the next search continue after the new text.
  selectedMatch.intValue = range.first + replaceText.value.length
  searchTick.intValue++
}

/** Replaces every match and reports how many were replaced. */
internal fun replaceAll(
    say: (String) -> Unit,
    editor: MutableState<TextFieldValue>,
    findQuery: MutableState<String>,
    caseSensitive: MutableState<Boolean>,
    replaceText: MutableState<String>,
    history: EditHistory,
    changes: MutableIntState,
) {
  val (text, count) =
      TextFind.replaceAll(editor.value.text, findQuery.value, caseSensitive.value, replaceText.value)
  // A count of zero leaves the editor and history untouched.
  if (count == 0) {
    say("Nothing to replace.")
    return
  }
  // The caret stays at the old selection start, clamped because the new text may be shorter.
  change(
      history,
      editor,
      changes,
      TextFieldValue(text, TextRange(editor.value.selection.min.coerceAtMost(text.length))),
      true,
  )
  // Locale.US grouping gives, for example, "Replaced 1,234."
  say(if (count == 1) "Replaced 1." else String.format(Locale.US, "Replaced %,d.", count))
}

/**
 * A null result from the history leaves the editor and the counter unchanged.
 */
internal fun undo(history: EditHistory, editor: MutableState<TextFieldValue>, changes: MutableIntState) {
  val value = history.undo(editor.value)
  if (value != null) {
    editor.value = value
    changes.intValue++
  }
}

/**
 * Mirrors undo: only a non-null value from the history is applied and counted.
 */
internal fun redo(history: EditHistory, editor: MutableState<TextFieldValue>, changes: MutableIntState) {
  val value = history.redo(editor.value)
  if (value != null) {
    editor.value = value
    changes.intValue++
  }
}

/** Saves the editor text unless nothing is loaded, saving isn't allowed or a save is running. */
internal fun doSave(
    canSave: Boolean,
    scope: CoroutineScope,
    loaded: MutableState<TextFiles.Text?>,
    saving: MutableState<Boolean>,
    editor: MutableState<TextFieldValue>,
    save: suspend (String, TextFiles.Text) -> Unit,
    say: (String) -> Unit,
    name: String,
    savedText: MutableState<String>,
) {
  val file = loaded.value
  if (file != null && canSave && !saving.value) {
    // The text is captured before launching, so savedText holds exactly what was written even if
    // editing continues.
    val text = editor.value.text
    saving.value = true
    scope.launch {
      try {
        save(text, file)
        savedText.value = text
        say("Saved $name")
      } catch (e: Exception) {
        // Cancellation is rethrown so the scope can stop, and finally still clears the saving
        // flag.
        if (e is CancellationException) throw e
        say(e.message ?: "$name wasn't saved.")
      } finally {
        saving.value = false
      }
    }
  }
}

/*
 * Builds the editor's top app bar: the title is the file name with a leading bullet while there
 * are unsaved changes, the subtitle is the path, and the actions row holds undo, redo,
 * find-and-replace and save. The bar keeps no state of its own; every flag, counter and text value
 * comes in as a state holder from the caller and is passed, mostly unchanged, from editorTopBar to
 * topBarActions and on to helpers such as undo, redo, openFind, closeFind and save. Reading
 * historyVersion during composition ties the undo and redo enablement to that counter.
 * dismissOrRun and toggleFindOrRun are the two routes a close request can take: the first depends
 * on dirty, the second on whether the find bar is open.
 */
/** Sets a flag held in [state]. */
internal fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Whether the find bar is open. */
internal fun isFindOpen(state: MutableState<Boolean>): Boolean = state.value

/** Reads the counter (so a composition reading it follows its changes). */
internal fun readCount(state: MutableIntState): Int = state.intValue

/** The loaded file, or null until it has loaded. */
internal fun currentText(state: MutableState<TextFiles.Text?>): TextFiles.Text? = state.value

/** Whether a save is running. */
internal fun isSaving(state: MutableState<Boolean>): Boolean = state.value

/** With unsaved changes this asks before closing; otherwise it closes at once. */
private fun dismissOrRun(dirty: Boolean, onClose: () -> Unit, showDiscard: MutableState<Boolean>) = when (dirty) {
    // On this branch onClose is not called; only showDiscard is set to true, so closing waits on
    // whatever reacts to that flag.
    true -> setFlag(showDiscard, true)
    else -> onClose()
}

/** Closes the find bar when it is open, and runs [onClose] otherwise. */
private fun toggleFindOrRun(onClose: () -> Unit,
                            findOpen: MutableState<Boolean>,
                            matches: List<IntRange>,
                            matchIndex: Int,
                            replaceOpen: MutableState<Boolean>,
                            value: MutableState<TextFieldValue>,
                            requester: FocusRequester) = when (isFindOpen(findOpen)) {
    // closeFind gets the current matches and matchIndex, and onClose is skipped, so with the find
    // bar open one close request only reaches closeFind and a later one reaches onClose.
    true -> closeFind(matches, matchIndex, findOpen, replaceOpen, value, requester)
    else -> onClose()
}

/** Reads the syntax spans together with the text they were computed for. */
private fun syntaxOf(state: MutableState<Pair<String, List<Syntax.Span>>>) = state.value

/**
 * Returns null until a layout result has been stored in the state.
 */
private fun layoutOf(state: MutableState<TextLayoutResult?>) = state.value

/**
 * Only the title, the inset fallback and the back action are decided here; every other argument is
 * forwarded unchanged to topBarActions.
 */
@Composable
internal fun editorTopBar(dirty: Boolean,
                          name: String,
                          windowInsets: WindowInsets?,
                          path: String,
                          onClose: () -> Unit,
                          history: EditHistory,
                          matches: List<IntRange>,
                          matchIndex: Int,
                          composableScope: CoroutineScope,
                          onSave: suspend (String, TextFiles.Text) -> Unit,
                          onSaved: (String) -> Unit,
                          historyVersion: MutableIntState,
                          value: MutableState<TextFieldValue>,
                          findOpen: MutableState<Boolean>,
                          replaceOpen: MutableState<Boolean>,
                          requester: FocusRequester,
                          findQuery: MutableState<String>,
                          findMatchIndex: MutableIntState,
                          findScrollTarget: MutableIntState,
                          findRequester: FocusRequester,
                          replaceRequester: FocusRequester,
                          current: MutableState<TextFiles.Text?>,
                          saving: MutableState<Boolean>,
                          saveError: MutableState<String>) {
    // With dirty true and name "notes.txt" the title reads "• notes.txt". A null windowInsets
    // falls back to TopAppBarDefaults.windowInsets. The back action runs onClose directly.
    KeelTopBar(title = if (dirty) "• $name" else name,
               subtitle = path,
               onBack = onClose,
               windowInsets = windowInsets ?: TopAppBarDefaults.windowInsets,
               actions = {
                   topBarActions(history = history,
                                 matches = matches,
                                 matchIndex = matchIndex,
                                 composableScope = composableScope,
                                 dirty = dirty,
                                 onSave = onSave,
                                 onSaved = onSaved,
                                 name = name,
                                 historyVersion = historyVersion,
                                 value = value,
                                 findOpen = findOpen,
                                 replaceOpen = replaceOpen,
                                 requester = requester,
                                 findQuery = findQuery,
                                 findMatchIndex = findMatchIndex,
                                 findScrollTarget = findScrollTarget,
                                 findRequester = findRequester,
                                 replaceRequester = replaceRequester,
                                 current = current,
                                 saving = saving,
                                 saveError = saveError)
               })
}

/**
 * Emits the buttons into the bar's actions slot in a fixed order: undo, redo, find, then either
 * save or a progress spinner.
 */
@Composable
private fun topBarActions(history: EditHistory,
                          matches: List<IntRange>,
                          matchIndex: Int,
                          composableScope: CoroutineScope,
                          dirty: Boolean,
                          onSave: suspend (String, TextFiles.Text) -> Unit,
                          onSaved: (String) -> Unit,
                          name: String,
                          historyVersion: MutableIntState,
                          value: MutableState<TextFieldValue>,
                          findOpen: MutableState<Boolean>,
                          replaceOpen: MutableState<Boolean>,
                          requester: FocusRequester,
                          findQuery: MutableState<String>,
                          findMatchIndex: MutableIntState,
                          findScrollTarget: MutableIntState,
                          findRequester: FocusRequester,
                          replaceRequester: FocusRequester,
                          current: MutableState<TextFiles.Text?>,
                          saving: MutableState<Boolean>,
                          saveError: MutableState<String>) {
    // Read so that the undo and redo buttons recompose whenever the history changes.
    readCount(historyVersion)
    // history.canUndo is read during composition, so it is evaluated again only when this function
    // recomposes, which the readCount call above ties to historyVersion.
    KeelIconButton(icon = Icons.AutoMirrored.Rounded.Undo,
                   contentDescription = "Undo",
                   onClick = { undo(history, value, historyVersion) },
                   enabled = history.canUndo)

    // Mirrors the undo button, with canRedo deciding enablement and the same historyVersion
    // counter passed to redo.
    KeelIconButton(icon = Icons.AutoMirrored.Rounded.Redo,
                   contentDescription = "Redo",
                   onClick = { redo(history, value, historyVersion) },
                   enabled = history.canRedo)

    // Acts as a toggle. When the find bar is open, closeFind gets the same matches and matchIndex
    // that toggleFindOrRun would pass. Otherwise openFind runs with false as its last argument.
    // The button is disabled while currentText(current) returns null.
    KeelIconButton(icon = Icons.Rounded.Search,
                   contentDescription = "Find and replace",
                   onClick = { if (isFindOpen(findOpen)) closeFind(matches, matchIndex, findOpen, replaceOpen, value, requester)
                               else openFind(composableScope, value, findQuery, findMatchIndex, replaceOpen, findOpen, findScrollTarget, replaceRequester, findRequester, false) },
                   enabled = currentText(current) != null)
    // While the saving flag is set, the spinner takes the save button's place, so there is no save
    // button to press again until the flag clears.
    if (isSaving(saving)) {
        // The outer 12dp, the inner 2dp and the 20dp width cap make the spinner slot up to 48dp
        // wide (12 + 2 + 20 + 2 + 12).
        Box(modifier = Modifier.padding(12.dp)) {
            // Padding comes before widthIn in the chain, so the 20dp cap limits the indicator
            // inside the 2dp padding, not the padded box.
            CircularProgressIndicator(modifier = Modifier.padding(2.dp).widthIn(max = 20.dp),
                                      strokeWidth = 2.dp)
        }
    } else {
        // The description switches to "Saved" when there is nothing to save, and the button is
        // enabled only while dirty. save gets dirty along with the saving and saveError holders
        // and the onSave and onSaved callbacks.
        KeelIconButton(icon = Icons.Rounded.Save,
                       contentDescription = if (dirty) "Save" else "Saved",
                       onClick = { doSave(dirty, composableScope, current, saving, value, onSave, onSaved, name, saveError) },
                       enabled = dirty)
    }
}

/*
 * Builds two pieces of the editor screen: a Save button for the confirm dialog, and a
 * find-and-replace bar. The Save button closes the dialog by clearing the shared visibility state
 * and then hands its states and callbacks to doSave. FindBar holds no state of its own. The caller
 * owns the query, replacement, match-case and replace-mode values and the match counts, and gets
 * every edit and action back through callbacks.
 */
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
    write: suspend (String, TextFiles.Text) -> Unit,
    onDone: (String) -> Unit,
    path: String,
    dialogVisible: MutableState<Boolean>,
    contentState: MutableState<TextFiles.Text?>,
    baselineState: MutableState<Boolean>,
    messageState: MutableState<TextFieldValue>,
    savingState: MutableState<String>,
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
internal fun FindBar(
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

/*
 * Draws a line-number gutter for a text editor. It indexes where each hard line starts, sizes the
 * gutter from the widest number, and returns a drawBehind modifier. That modifier paints a divider
 * and right-aligned numbers only for lines inside the scrolled viewport. Heights come from the
 * editor's TextLayoutResult, so a wrapped line gets one number, and nothing is drawn until a
 * layout exists.
 */
/** Builds the bordered left gutter showing a 1-based number for each hard line. */
@Composable
internal fun lineNumbers(text: String, layout: TextLayoutResult?, scroll: ScrollState, pad: Dp): Gutter {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val ink3 = Keel.colors.ink3
    val rigging = Keel.colors.rigging
    val style = monoMedium.copy(color = ink3)

    // Character offsets at which each hard line starts.
    val starts = remember(text) {
        val list = ArrayList<Int>()
        list.add(0)
        // i counts characters consumed, so each start is the index just past a newline: "ab\ncd"
        // gives [0, 3], and a trailing newline adds a numbered empty last line.
        var i = 0
        for (c in text) {
            i++
            if (c == '\n') list.add(i)
        }
        list
    }
    // Width of the largest label, e.g. 120 lines gives 3 digits.
    val digits = starts.size.toString().length

    val digit = remember(measurer, style) { measurer.measure("0", style).size.width }
    val numPad = 8.dp
    // Assumes every digit is as wide as "0".
    val gutterWidth = with(density) { (digit * digits).toDp() } + 2 * numPad

    val draw = remember(layout, pad, gutterWidth, rigging, scroll, starts, measurer, style) {
        { drawScope: DrawScope ->
            if (layout != null) {
                val padPx = with(drawScope) { pad.toPx() }
                val w = with(drawScope) { gutterWidth.toPx() }
                drawScope.drawLine(
                    color = rigging,
                    start = Offset(w, 0f),
                    end = Offset(w, drawScope.size.height),
                    strokeWidth = with(drawScope) { 1.dp.toPx() },
                )
                val textLength = layout.layoutInput.text.length
                // The visible band is widened by the padding, matching the padPx offset added to
                // every line top.
                val top = scroll.value - padPx
                val bottom = scroll.value + scroll.viewportSize + padPx
                // Binary search for the first line that reaches the visible area.
                var lo = 0
                var hi = starts.size
                while (lo < hi) {
                    val mid = (lo + hi) ushr 1
                    // Finds the first line whose top is at or below the band, relying on tops
                    // increasing with line index.
                    if (lineTopAt(layout, starts, textLength, mid) + padPx < top) lo = mid + 1 else hi = mid
                }
                // Steps back one so a line partly above the band is still drawn.
                var line = (lo - 1).coerceAtLeast(0)
                // Stops at starts past the laid-out text, which can happen when starts reflects
                // newer text than layout.
                while (line < starts.size && starts[line] <= textLength) {
                    val y = lineTopAt(layout, starts, textLength, line) + padPx
                    if (y > bottom) break
                    val label = (line + 1).toString()
                    val lm = measurer.measure(label, style)
                    drawScope.drawText(
                        lm,
                        topLeft = Offset(w - with(drawScope) { numPad.toPx() } - lm.size.width, y),
                    )
                    line++
                }
            }
        }
    }
    return Gutter(gutterWidth, Modifier.drawBehind(draw))
}

/** Top of the layout line holding the start of hard line [line]. */
internal fun lineTopAt(result: TextLayoutResult, starts: List<Int>, textLength: Int, line: Int): Float {
    // The clamp keeps the offset valid for getLineForOffset when starts and the layout disagree.
    val s = minOf(starts[line], textLength)
    return result.getLineTop(result.getLineForOffset(s))
}
