/*
 * Builds one session log row from an index into the captured list. The host label is the title,
 * the start date and size form the subtitle, a document glyph leads the row, and a click opens the
 * log through OpenLogClick.
 */
package dev.keel.android.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.keel.android.sessions.SessionLogMeta
import dev.keel.android.ui.components.GlyphTile
import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.formatBytes
import dev.keel.android.ui.formatDate
import dev.keel.android.ui.theme.Keel

// Renders the session log row at the given index.
class LogItemContent(
    private val items: List<SessionLogMeta>,
    private val onOpen: Function1<String, Unit>,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The click handler is remembered with onOpen and item as keys, so it is rebuilt only when
        // either changes.
        val item = items[index]
        // A null endedAt appends " · recording" to the subtitle, for example "date · size ·
        // recording"; once it is set, only the date and size remain.
        KeelRow(
            title = item.hostLabel,
            subtitle = formatDate(item.startedAt) + " · " + formatBytes(item.bytes) +
                (if (item.endedAt == null) " · recording" else ""),
            leading = {
                GlyphTile(
                    icon = Icons.Rounded.Description,
                    contentDescription = null,
                    tint = Keel.colors.signal,
                )
            },
            onClick = remember(onOpen, item) { OpenLogClick(onOpen, item) },
        )
    }
}
