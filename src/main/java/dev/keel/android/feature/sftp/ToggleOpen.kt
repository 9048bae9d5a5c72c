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
        setOpen(
            openState,
            if (isOpen) open(openState) - line.path
            else open(openState) + line.path
        )
    }
}
