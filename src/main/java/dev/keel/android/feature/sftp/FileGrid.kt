/*
 * Shows the entries of a remote directory either as list rows or as a grid of tiles, and fetches
 * picture thumbnails for the tiles on demand. FileGrid builds a semaphore that every tile shares,
 * so at most atOnce thumbnail loads run at a time. It also shows a banner while pictures are held
 * back. Each FileCard looks up its bitmap in Thumbs under a key from thumbKey. Only on a miss does
 * it fetch bytes through load, decode them on Dispatchers.Default and store the result back in
 * Thumbs. TapChoiceDialog keeps its choice locally and reports it only when Save is pressed.
 */
package dev.keel.android.feature.sftp

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.components.GlyphTile
import dev.keel.android.ui.components.SecondaryButton
import dev.keel.android.ui.components.onMiddleClick
import dev.keel.android.ui.formatBytes
import dev.keel.android.ui.theme.Keel
import dev.keel.core.sftp.Preview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/** Side of a thumbnail, in pixels. */
const val THUMB_SIDE = 384

/**
 * NUL characters separate the fields so that neighbouring values cannot run together. Because size
 * and mtime are part of the key, a file that was rewritten gets a new key and is decoded again
 * instead of showing the old picture.
 */
fun thumbKey(host: String, e: EntryUi): String =
    "$host\u0000${e.path}\u0000${e.size}\u0000${e.mtime}"

/**
 * The order of the branches decides the icon. A directory is checked first, then a link, where
 * linkToDir picks between a folder and a link icon. Only after that does the name's group count,
 * so a link to a .jpg file shows the link icon, not the image icon.
 */
fun entryIcon(e: EntryUi): ImageVector = when {
    e.kind == EntryKind.Dir -> Icons.Rounded.Folder
    e.kind == EntryKind.Link -> if (e.linkToDir) Icons.Rounded.Folder else Icons.Rounded.Link
    groupOf(e.name) == FileGroup.Pictures -> Icons.Rounded.Image
    else -> Icons.AutoMirrored.Rounded.InsertDriveFile
}

/**
 * One entry as a list row: icon and name, the size for files, then a kebab that opens the menu.
 */
@Composable
fun FileListLine(
    e: EntryUi,
    selected: Boolean,
    selecting: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onMenu: () -> Unit,
    onMiddle: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The subtitle shows a size only for plain files, because folders and links get none. The tap
    // label is set only while selecting, because outside selection a tap does whatever the
    // caller's onClick does. The long-press label is always set, because a long press always
    // toggles selection.
    KeelRow(
        title = e.name,
        modifier = modifier.onMiddleClick(onMiddle),
        subtitle = if (e.kind == EntryKind.File) formatBytes(e.size) else null,
        monoTitle = true,
        selected = selected,
        selecting = selecting,
        leading = {
            if (selected) GlyphTile(
                Icons.Rounded.CheckCircle,
                null,
                tint = Keel.colors.signalText,
                size = 28.dp,
            )
            else GlyphTile(
                entryIcon(e),
                null,
                tint = if (e.folderLike) Keel.colors.signalText else Keel.colors.ink2,
                size = 28.dp,
            )
        },
        trailing = {
            e.mark?.let { MarkChip(it) }
            KeelIconButton(Icons.Rounded.MoreVert, "Actions for ${e.name}", onClick = onMenu)
        },
        onClick = onClick,
        onLongClick = onLongClick,
        onClickLabel = if (selecting) (if (selected) "Deselect" else "Select") else null,
        onLongClickLabel = if (selected) "Deselect" else "Select",
        minHeight = 48.dp,
    )
}

/**
 * The same browser as a grid of picture tiles. Tiles scale with [scale], and selecting and
 * dragging items to another pane work here too.
 */
@Composable
fun FileGrid(
    entries: List<EntryUi>,
    host: String,
    pictures: Boolean,
    heldBack: Boolean,
    atOnce: Int,
    selected: Set<String>,
    selecting: Boolean,
    /** Zoom factor applied to the tile and icon sizes. */
    scale: Float = 1f,
    /** Changes scroll the grid back to the first tile. */
    resetKey: Any,
    load: suspend (EntryUi) -> ByteArray?,
    onLoadPictures: () -> Unit,
    onClick: (EntryUi) -> Unit,
    onLongClick: (EntryUi) -> Unit,
    onMenu: (EntryUi) -> Unit,
    onMiddle: (EntryUi) -> Unit = {},
    dragPane: DragPane? = null,
    chosenNow: () -> List<EntryUi> = { emptyList() },
    selectedNow: () -> Set<String> = { selected },
    onDragSelect: (Set<String>) -> Unit = {},
    gridState: LazyGridState = rememberLazyGridState(),
    cursor: String? = null,
    onRightClick: (EntryUi) -> Unit = {},
) {
    // The semaphore is remembered per atOnce, so changing atOnce builds a new one. Tiles whose
    // load effects have already started keep the semaphore they captured. kotlinx Semaphore
    // rejects a permit count below 1, so atOnce must be at least 1.
    val gate = remember(atOnce) { Semaphore(atOnce) }

    // This also runs on the first composition, and again each time resetKey changes, putting the
    // first tile back in view.
    LaunchedEffect(resetKey) { gridState.scrollToItem(0) }

    Column(Modifier.fillMaxSize()) {
        // Shown only while some picture is still held back.
        if (heldBack && entries.any {
                // The banner needs heldBack to be set and at least one file that has no cached
                // bitmap and whose name and size could belong to an image. Once every such file
                // has a bitmap, the banner goes away.
                it.fileLike && Thumbs.get(thumbKey(host, it)) == null &&
                    Preview.mayBeImage(it.name, it.size)
            }
        ) Row(
            Modifier.fillMaxWidth().background(Keel.colors.deck)
                .padding(start = 16.dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Pictures aren't loaded on mobile data.",
                color = Keel.colors.ink2,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            // This only calls onLoadPictures. Whatever the caller changes in return, such as
            // pictures or heldBack, is what lets the tiles start loading.
            SecondaryButton("Load pictures", onLoadPictures)
        }

        // With 8dp padding on each side and 8dp spacing, a 400dp-wide grid holds (384 + 8) / (112
        // + 8) = 3 columns at scale 1. At scale 1.5 the minimum width is 168dp, so it holds (384 +
        // 8) / 176 = 2 columns. Both drag modifiers get scrollBy so they can scroll the grid while
        // dragging near its edge. The 96dp bottom padding keeps the last row clear of the bottom
        // edge.
        LazyVerticalGrid(
            // Adaptive: the column count follows the width.
            columns = GridCells.Adaptive((112f * scale).dp),
            modifier = Modifier.fillMaxSize().selectableGroup()
                .dragList(dragPane) { gridState.scrollBy(it) }
                .dragToSelect(
                    gridState::itemAt,
                    { entries.map(EntryUi::path) },
                    selectedNow,
                    onDragSelect,
                ) { gridState.scrollBy(it) },
            state = gridState,
            contentPadding = PaddingValues(8.dp, 8.dp, 8.dp, 96.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Tiles are keyed by path, so a tile's remembered bitmap stays with its entry when the
            // list is reordered. Lazy grids reject duplicate keys, so each path must appear at
            // most once in entries.
            items(entries, key = { it.path }) { e ->
                FileCard(
                    e = e,
                    host = host,
                    pictures = pictures,
                    gate = gate,
                    selected = e.path in selected,
                    selecting = selecting,
                    load = load,
                    onClick = { onClick(e) },
                    onLongClick = { onLongClick(e) },
                    onMenu = { onMenu(e) },
                    // Icon follows zoom too.
                    iconSize = 40.dp * scale,
                    onMiddle = { onMiddle(e) },
                )
            }
        }
    }
}

/**
 * Draws one tile: the thumbnail or an icon on a square area, with a check mark and mark chip on
 * top, and the name, a detail line and a kebab below. The tile also loads its own thumbnail
 * through the shared gate.
 */
@Composable
internal fun FileCard(
    e: EntryUi,
    host: String,
    pictures: Boolean,
    gate: Semaphore,
    selected: Boolean,
    selecting: Boolean,
    load: suspend (EntryUi) -> ByteArray?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onMenu: () -> Unit,
    iconSize: Dp = 40.dp,
    onMiddle: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The key includes the host, so a tile for the same path on another host decodes again.
    val key = thumbKey(host, e)

    // The state starts from the cache, so a tile that scrolls back into view shows a decoded
    // picture at once. Because it is remembered per key, it resets when size or mtime changes.
    var bmp by remember(key) { mutableStateOf(Thumbs.get(key)) }
    // A cached 'no thumbnail' is final, like a cached success.
    val need = pictures && e.fileLike && bmp == null && !Thumbs.hasNone(key) &&
        Preview.mayBeImage(e.name, e.size)
    // The effect restarts whenever key or need changes. When need turns false, for example because
    // pictures is switched off, a load that is still running is cancelled.
    LaunchedEffect(key, need) {
        if (!need) return@LaunchedEffect
        // The permit is acquired before the try block. That way finally releases a permit only
        // when one was actually taken, even if the effect is cancelled while waiting.
        gate.acquire()
        try {
            // Recheck under the gate: another tile may have decoded the same file meanwhile.
            Thumbs.get(key)?.let { bmp = it; return@LaunchedEffect }
            // A failed load is not cached; only a fetched file that does not decode is recorded as
            // having no picture.
            val bytes = runCatching { load(e) }.getOrNull()
            // Decoding runs on Dispatchers.Default to keep the main thread free, and aims at
            // THUMB_SIDE pixels. If load returned null, no decoding happens at all.
            val frame = bytes?.let { withContext(Dispatchers.Default) { decodeThumb(it) } }
            // A frame exists only when bytes do, so this caches exactly when the load returned
            // bytes. A decoded frame is stored, or null when decoding gave nothing. A thrown or
            // null load stores nothing, so need stays true and a later composition tries again.
            if (bytes != null || frame != null) Thumbs.put(key, frame)
            bmp = frame
        } finally {
            // Releasing in finally frees the permit even when loading, decoding or cancellation
            // throws, so other tiles can never be blocked forever.
            gate.release()
        }
    }

    // The whole tile is one control, exactly as a row is.
    Column(
        modifier
            .onMiddleClick(onMiddle)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) Keel.colors.signal.copy(alpha = 0.14f) else Keel.colors.deck)
            .border(
                1.dp,
                if (selected) Keel.colors.signal else Keel.colors.riggingSoft,
                RoundedCornerShape(8.dp),
            )
            .combinedClickable(
                onClickLabel = if (selecting) (if (selected) "Deselect" else "Select") else null,
                role = Role.Button,
                onLongClickLabel = if (selected) "Deselect" else "Select",
                onLongClick = onLongClick,
                onClick = onClick,
            )
            // Only while selecting: tiles say nothing about a selection that is not open.
            .semantics { if (selecting) stateDescription = if (selected) "Selected" else "Not selected" },
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).background(Keel.colors.deck2),
            contentAlignment = Alignment.Center,
        ) {
            // A delegated var cannot be smart-cast, so the bitmap is copied into a local value
            // before the null check.
            val shown = bmp
            if (shown != null) Image(
                shown.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            ) else Icon(
                entryIcon(e), null, Modifier.size(iconSize),
                tint = if (e.folderLike) Keel.colors.signalText else Keel.colors.ink3,
            )
            // The check mark sits in the top-left corner, over the picture or the icon.
            if (selected) Icon(
                Icons.Rounded.CheckCircle, null,
                Modifier.align(Alignment.TopStart).padding(6.dp).size(22.dp),
                tint = Keel.colors.signalText,
            )
            // The mark chip sits in the bottom-left corner, opposite the check mark, so the two do
            // not overlap.
            e.mark?.let {
                Box(
                    Modifier.align(Alignment.BottomStart).padding(4.dp),
                    contentAlignment = Alignment.TopStart,
                ) { MarkChip(it) }
            }
        }
        // The 48dp minimum height gives the kebab button a full touch target, even when the two
        // text lines are shorter.
        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(vertical = 4.dp)) {
                Text(
                    e.name,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    color = Keel.colors.ink, style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Start,
                )
                // The branch order matters. A file shows its size. Anything folderLike reads
                // Folder before the Link test is reached, so only a link that is not folderLike
                // reads Link. Every other kind falls through to typeLabel.
                Text(
                    when {
                        e.kind == EntryKind.File -> formatBytes(e.size)
                        e.folderLike -> "Folder"
                        e.kind == EntryKind.Link -> "Link"
                        else -> typeLabel(e)
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = Keel.colors.ink3, style = MaterialTheme.typography.labelSmall,
                )
            }
            // Putting the name in the label lets a screen reader tell apart the kebabs of
            // different tiles.
            KeelIconButton(Icons.Rounded.MoreVert, "Actions for ${e.name}", onClick = onMenu)
        }
    }
}

/** Asks what a tap on a file of group [g] should do. */
@Composable
fun TapChoiceDialog(
    g: FileGroup,
    now: TapAction,
    onPhone: Boolean,
    onChoose: (TapAction) -> Unit,
    onDismiss: () -> Unit,
) {
    // The choice is remembered per group and starts from now. Dismissing the dialog without Save
    // throws it away, and onChoose is never called.
    var picked by remember(g) { mutableStateOf(now) }
    KeelDialog(
        "When you tap ${g.one}",
        onDismiss = onDismiss,
        confirmLabel = "Save",
        onConfirm = { onChoose(picked); onDismiss() },
    ) {
        // selectableGroup marks the choice rows as one group of options for accessibility.
        Column(Modifier.selectableGroup()) {
            Text(
                "The menu is always on ⋮ beside each file, and a long press selects.",
                color = Keel.colors.ink2,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // On a phone the Download action is left out of the list, and every other choice from
            // tapChoices for this group is shown in its original order.
            tapChoices(g).filter { !(onPhone && it == TapAction.Download) }.forEach { a ->
                ChoiceRow(a.label, null, selected = picked == a, onClick = { picked = a })
            }
        }
    }
}
