/*
 * Keeps undo and redo stacks of TextFieldValue snapshots for an editor. record pushes the pre-edit
 * text unless the edit joins the current group, and always clears redo. undo and redo move the
 * caller's current value onto the opposite stack and return the popped snapshot. Both reset the
 * grouping clock, so the next edit starts a new step.
 */
package dev.keel.android.feature.editor

import androidx.compose.ui.text.input.TextFieldValue
import kotlin.collections.ArrayDeque

/**
 * Undo and redo for an editor's text.
 *
 * Edits that follow each other within a second are grouped into one step.
 */
class EditHistory(
  private val limit: Int = 300,
) {
  /**
   * Oldest entry at the front; record trims from the front once there are more than limit entries.
   */
  private val undo = ArrayDeque<TextFieldValue>()
  private val redo = ArrayDeque<TextFieldValue>()

  /** Time of the last grouped edit; 0 when the next edit must start a new step. */
  private var lastEditMillis = 0L

  val canUndo: Boolean get() = undo.isNotEmpty()

  val canRedo: Boolean get() = redo.isNotEmpty()

  /**
   * Called with the text as it was, just before it changed.
   *
   * @param alone the edit is a step of its own and is not grouped with the one before or after.
   */
  fun record(
    before: TextFieldValue,
    now: Long,
    alone: Boolean = false,
  ) {
    // The first step cannot group with anything.
    val groups = !alone &&
      now - lastEditMillis <= 1000L && undo.isNotEmpty()
    // A grouped edit pushes nothing, so the step keeps the text from before its first edit. Edits
    // at 5000, 5800 and 6700 ms form one step, because each is within 1000 ms of the one before
    // it.
    if (!groups) {
      undo.addLast(before)
      if (undo.size > limit) undo.removeFirst()
    }
    // An alone edit zeroes the clock, so the following edit cannot group with it.
    lastEditMillis = if (alone) 0L else now
    redo.clear()
  }

  /**
   * The text to restore, pushing [current] so that a redo can take it back. Null once there is no
   * further to go.
   */
  fun undo(current: TextFieldValue): TextFieldValue? {
    val restored = undo.removeLastOrNull() ?: return null
    redo.addLast(current)
    lastEditMillis = 0L
    return restored
  }

  fun redo(current: TextFieldValue): TextFieldValue? {
    val restored = redo.removeLastOrNull() ?: return null
    undo.addLast(current)
    lastEditMillis = 0L
    return restored
  }
}
