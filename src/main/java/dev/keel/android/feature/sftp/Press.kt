/*
 * A key plus Ctrl, Shift and Alt flags, all defaulting to off.
 */
package dev.keel.android.feature.sftp

import androidx.compose.ui.input.key.Key

data class Press(
  val key: Key,
  val ctrl: Boolean = false,
  val shift: Boolean = false,
  val alt: Boolean = false,
)
