/*
 * Lazy-list item content that draws one starred folder as a reorderable PlaceLine row. invoke
 * looks up the folder path by index and derives a short label from it. It then forwards the label,
 * the open state and the callbacks to PlaceLine. The reorder pair and the reorderable modifier
 * both use state.starred.size as the count.
 */
package dev.keel.android.feature.sftp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.ui.Modifier
import dev.keel.android.ui.components.reorderable

internal class FolderItemContent(
    private val items: List<String>,
    private val state: dev.keel.android.feature.sftp.SftpUiState,
    private val onOpen: (String) -> Unit,
    private val onOpenInOther: (String) -> Unit,
    private val dropTarget: (String) -> Modifier,
    private val menuFor: dev.keel.android.feature.sftp.TreeMenu,
    private val order: dev.keel.android.ui.components.ReorderState,
    private val onMoveStar: (String, Int) -> Unit,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(
        lazyItemScope: androidx.compose.foundation.lazy.LazyItemScope,
        idx1: Int
    ) {
        val folder = items[idx1]
        // The label is the last path segment with any trailing slash ignored, so "/home/a/" gives
        // "a". A path such as "/" trims to empty and falls back to the full path.
        val label = folder.trimEnd('/').substringAfterLast('/')
            .ifEmpty { folder }
        dev.keel.android.feature.sftp.PlaceLine(
            icon = androidx.compose.material.icons.Icons.Rounded.Star,
            label = label,
            path = folder,
            isCurrent = state.path == folder,
            onOpen = onOpen,
            onOpenInOther = onOpenInOther,
            dropTarget = dropTarget,
            menu = menuFor,
            star = idx1 to state.starred.size,
            modifier = Modifier.reorderable(
                order, folder, idx1,
                state.starred.size, label, onMoveStar
            ),
            dragged = order.dragging == folder,
        )
    }
}
