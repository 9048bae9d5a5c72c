/*
 * Undoes a pane's drag registration when its Compose effect is disposed.
 */
package dev.keel.android.ui.nav

import androidx.compose.runtime.DisposableEffectResult

/** The leaving pane deregisters itself if it is still the registered one. */
private class DragPaneDisposable(
    private val drag: dev.keel.android.feature.sftp.FileDragState?,
    private val paneKey: String,
    private val dragPane: dev.keel.android.feature.sftp.DragPane,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check (===) keeps a newer pane registered under the same key in place; a
        // null drag state removes nothing.
        if (drag?.panes?.get(paneKey) === dragPane) drag.panes.remove(paneKey)
    }
}
