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

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import dev.keel.core.sftp.TextFiles
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Applies [value] to the editor, recording the previous value in [history] when the text changes. */
private fun change(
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
private fun selectMatch(matches: List<IntRange>, editor: MutableState<TextFieldValue>, index: Int) {
  val range = matches.getOrNull(index) ?: return
  // Match ranges are inclusive, so the end is last + 1: a match at 4..6 selects TextRange(4, 7).
  editor.value = editor.value.copy(selection = TextRange(range.first, range.last + 1))
}

/**
 * Shows the find bar (and the replace row when [withReplace]). A short single-line
 * selection becomes the query.
 */
private fun openFind(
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
private fun step(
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
private fun closeFind(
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
private fun replaceOne(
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
private fun replaceAll(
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
private fun undo(history: EditHistory, editor: MutableState<TextFieldValue>, changes: MutableIntState) {
  val value = history.undo(editor.value)
  if (value != null) {
    editor.value = value
    changes.intValue++
  }
}

/**
 * Mirrors undo: only a non-null value from the history is applied and counted.
 */
private fun redo(history: EditHistory, editor: MutableState<TextFieldValue>, changes: MutableIntState) {
  val value = history.redo(editor.value)
  if (value != null) {
    editor.value = value
    changes.intValue++
  }
}

/** Saves the editor text unless nothing is loaded, saving isn't allowed or a save is running. */
private fun doSave(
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
