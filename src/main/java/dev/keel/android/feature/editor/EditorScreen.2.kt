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
package dev.keel.android.feature.editor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.components.KeelTopBar
import kotlinx.coroutines.CoroutineScope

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
                          onSave: suspend (String, String) -> Unit,
                          onSaved: (String) -> Unit,
                          historyVersion: MutableIntState,
                          value: MutableState<TextFieldValue>,
                          findOpen: MutableState<Boolean>,
                          replaceOpen: MutableState<Boolean>,
                          requester: FocusRequester,
                          findQuery: MutableState<TextFieldValue>,
                          findMatchIndex: MutableIntState,
                          findScrollTarget: MutableIntState,
                          findRequester: FocusRequester,
                          replaceRequester: FocusRequester,
                          current: MutableState<TextFiles.Text?>,
                          saving: MutableState<Boolean>,
                          saveError: MutableState<String?>) {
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
                          onSave: suspend (String, String) -> Unit,
                          onSaved: (String) -> Unit,
                          name: String,
                          historyVersion: MutableIntState,
                          value: MutableState<TextFieldValue>,
                          findOpen: MutableState<Boolean>,
                          replaceOpen: MutableState<Boolean>,
                          requester: FocusRequester,
                          findQuery: MutableState<TextFieldValue>,
                          findMatchIndex: MutableIntState,
                          findScrollTarget: MutableIntState,
                          findRequester: FocusRequester,
                          replaceRequester: FocusRequester,
                          current: MutableState<TextFiles.Text?>,
                          saving: MutableState<Boolean>,
                          saveError: MutableState<String?>) {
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
                               else openFind(composableScope, value, findQuery, findMatchIndex, replaceOpen, findOpen, findScrollTarget, findRequester, replaceRequester, false) },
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
                       onClick = { save(dirty, composableScope, current, saving, value, onSave, onSaved, name, saveError) },
                       enabled = dirty)
    }
}
