/*
 * Binds one list to itemAt, giving an Offset-to-index lookup whose null result passes through
 * unchanged.
 */
package dev.keel.android.feature.sftp

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Offset

private class ItemAtOffset(private val list: LazyListState) : (Offset) -> Int? {
    override fun invoke(offset: Offset) = list.itemAt(offset)
}
