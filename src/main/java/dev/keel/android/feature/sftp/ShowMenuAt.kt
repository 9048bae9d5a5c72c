/*
 * Ignores the press offset and shows the menu by setting menuState to true.
 */
package dev.keel.android.feature.sftp

import androidx.compose.ui.geometry.Offset

private class ShowMenuAt(
    private val menuState: androidx.compose.runtime.MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) { menuState.value = true }
}
