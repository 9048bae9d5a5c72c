/*
 * Exposes itemAt on the lazy list state as a plain function from an Offset to a nullable Int.
 */
package dev.keel.android.feature.sftp

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Offset

private class ItemAtReference(
    private val receiver: LazyListState,
) : (Offset) -> Int? {
    override fun invoke(offset: Offset) = receiver.itemAt(offset)
}
