/*
 * Accessibility label naming the action a tap takes on the row.
 */
package dev.keel.android.feature.sftp

import androidx.compose.ui.semantics.contentDescription

private class ContentDescription(
    private val isOpen: Boolean,
    private val name: String,
) : (androidx.compose.ui.semantics.SemanticsPropertyReceiver) -> kotlin.Unit {
    override fun invoke(
        semantics: androidx.compose.ui.semantics.SemanticsPropertyReceiver
    ) {
        // The verb is the opposite of the state, so an open row named docs reads "Close docs".
        semantics.contentDescription =
            "${if (isOpen) "Close" else "Open"} $name"
    }
}
