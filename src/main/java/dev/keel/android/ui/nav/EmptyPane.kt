/*
 * The detail pane's placeholder on wide windows while no item is open: an icon, a title and a
 * line of help, centred in the pane.
 */
package dev.keel.android.ui.nav

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import dev.keel.android.ui.components.EmptyState

/** Fills the detail pane with [icon], [title] and [body] while nothing is selected. */
@Composable
fun EmptyPane(icon: ImageVector, title: String, body: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        EmptyState(icon, title, body)
    }
}
