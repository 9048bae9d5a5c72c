/*
 * Click callback that flips one row's path in the shared set of open paths.
 */
package dev.keel.android.feature.sftp

import androidx.compose.runtime.MutableState

private class ToggleOpen(
    private val isOpen: Boolean,
    private val line: TreeLine,
    private val openState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        openState.value =
            if (isOpen) openState.value - line.path
            else openState.value + line.path
    }
}
