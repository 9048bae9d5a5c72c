/*
 * Fills a lazy list with places to browse files: an optional row for the whole device, one summary
 * row for picked folders, then a row per host. Each row reports a string key through onOpen,
 * either a fixed "device:" key or the host's id.
 */
package dev.keel.android.ui.nav

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Smartphone
import dev.keel.android.files.PickedFolders
import dev.keel.android.ui.components.KeelRow
import dev.keel.core.model.Host

// Lazy list content of the host files chooser: the "This phone" row, the folders the user picked,
// and one row per host.
private fun androidx.compose.foundation.lazy.LazyListScope.hostFilesChooserItems(
    showThisPhone: Boolean,
    pickedFolders: List<PickedFolders.Root>,
    hosts: List<Host>,
    onOpen: (String) -> Unit,
) {
    if (showThisPhone) item {
        KeelRow(
            title = "This phone",
            subtitle = "All of this phone\u2019s files",
            onClick = { onOpen("device:all") },
            leading = { LeadingIcon(Icons.Outlined.Smartphone) },
            onClickLabel = "Open its files",
            showChevron = true,
        )
    }
    // The row is omitted when nothing was picked. Otherwise all roots share one row, e.g. roots
    // named DCIM and Music show "DCIM, Music".
    if (pickedFolders.isNotEmpty()) item {
        KeelRow(
            title = "Folders you picked",
            subtitle = pickedFolders.joinToString(", ") { it.name },
            onClick = { onOpen("device:picked") },
            leading = { LeadingIcon(Icons.Outlined.Folder) },
            onClickLabel = "Open them",
            showChevron = true,
        )
    }
    // Rows follow the hosts list order, addressed only by index.
    items(hosts.size) { index ->
        val host = hosts[index]
        KeelRow(
            title = host.label.ifBlank { host.address },
            subtitle = host.address,
            monoSubtitle = true,
            onClick = { onOpen(host.id) },
            leading = { LeadingIcon(Icons.Outlined.Dns) },
            onClickLabel = "Open its files",
            showChevron = true,
        )
    }
}
