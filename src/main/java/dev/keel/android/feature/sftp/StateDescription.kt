/*
 * Accessibility semantics that announce whether a non-leaf tree row is open or closed.
 */
package dev.keel.android.feature.sftp

import androidx.compose.ui.semantics.stateDescription

private class StateDescription(
    private val leaf: Boolean,
    private val isOpen: Boolean,
) : (androidx.compose.ui.semantics.SemanticsPropertyReceiver) -> kotlin.Unit {
    override fun invoke(
        semantics: androidx.compose.ui.semantics.SemanticsPropertyReceiver
    ) {
        // Leaf rows set no state description, so only non-leaf rows report Open or Closed.
        if (!leaf)
            if (isOpen) semantics.stateDescription = "Open"
            else semantics.stateDescription = "Closed"
    }
}
