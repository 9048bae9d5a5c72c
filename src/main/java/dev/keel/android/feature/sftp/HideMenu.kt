/*
 * Dismiss callback that hides the menu by setting menuState to false.
 */
package dev.keel.android.feature.sftp

private class HideMenu(
    private val menuState: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { menuState.value = false }
}
