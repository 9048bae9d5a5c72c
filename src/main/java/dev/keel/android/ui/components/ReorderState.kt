/*
 * Shared drag state for one list, written by the gesture loop and read by every row; both fields
 * are snapshot state.
 */
package dev.keel.android.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Drag bookkeeping for one list: the key of the dragged row and how far it has moved. */
class ReorderState {
    /**
     * Null while no row is being dragged.
     */
    var dragging: String? by mutableStateOf(null)
        internal set

    var offset: Float by mutableFloatStateOf(0f)
        internal set
}
