/*
 * Draws one breadcrumb in a lazy row: a tappable name box and then a chevron. Each item is a
 * name-path pair, and tapping it passes the path to onOpen.
 */
package dev.keel.android.feature.sftp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.monoSmall

private class BreadcrumbItemContent(
    private val items: List<Pair<String, String>>,
    private val crumbs: List<Pair<String, String>>,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val (name, path) = items[i]
        // The current folder is the last index of crumbs, not of items. It is drawn in ink rather
        // than ink2 and cannot be tapped. With three crumbs, only index 2 counts as last.
        val isLast = i == crumbs.lastIndex
        // Clipping comes before clickable so that the press feedback stays inside the rounded
        // corners. The 48dp minimums keep the touch target that large even for short names.
        Box(
            Modifier
                .clip(RoundedCornerShape(6.dp))
                .clickable(enabled = !isLast, onClickLabel = "Go to $name", role = Role.Button) { onOpen(path) }
                .heightIn(min = 48.dp)
                .widthIn(min = 48.dp)
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(name, color = if (isLast) Keel.colors.ink else Keel.colors.ink2, style = monoSmall)
        }
        // The chevron separates crumbs, so none follows the final one.
        if (!isLast) {
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, Modifier.size(16.dp), tint = Keel.colors.ink3)
        }
    }
}
