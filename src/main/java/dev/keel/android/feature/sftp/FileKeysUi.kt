/*
 * Compose helpers for a file listing: a focus ring for the key cursor, scroll and page-size
 * helpers for list and grid layouts, a filter bar, a go-to-folder dialog and a modifier that
 * accepts files dropped in from other apps. The scroll helpers suspend and read the last measured
 * layout, so they run in a coroutine once the list has been laid out. Keyboard focus passes
 * between the filter field and the listing only through the callbacks the caller supplies. The
 * dialog keeps a busy flag from the moment it calls onGo until onGo's reply callback runs.
 */
package dev.keel.android.feature.sftp

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.toAndroidDragEvent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.monoMedium

/** Focus ring on the item the key cursor sits on, drawn only while [on]. */
@Composable
fun Modifier.keyCursor(on: Boolean): Modifier =
    if (on) border(2.dp, Keel.colors.signal, RoundedCornerShape(8.dp)) else this

/** Scroll just enough to bring item `index` fully into view; jumps to it when it isn't
 *  on screen at all. */
suspend fun LazyListState.bringIntoSight(index: Int) {
    // layoutInfo is a snapshot of the last layout pass. An index that is not among the visible
    // items falls back to scrollToItem, which jumps to it instead of nudging.
    val info = layoutInfo
    val item =
        info.visibleItemsInfo.firstOrNull { it.index == index } ?: return scrollToItem(index)
    // bottom leaves out the after-content padding, so an item hidden under that padding counts as
    // cut off. Example: viewport end 1000 and padding 80 give bottom 920; an item at offset 880
    // with size 100 ends at 980, so the list scrolls by 60.
    val top = info.viewportStartOffset
    val bottom = info.viewportEndOffset - info.afterContentPadding
    // An item already inside top..bottom matches neither branch and nothing scrolls. An item
    // taller than the space is checked against the top first.
    when {
        // A negative amount scrolls back. Example: offset -30 with top 0 gives scrollBy(-30),
        // which lines the item up with the top edge.
        item.offset < top -> scrollBy((item.offset - top).toFloat())

        item.offset + item.size > bottom -> scrollBy((item.offset + item.size - bottom).toFloat())
    }
}

/** Grid twin of [bringIntoSight]. */
suspend fun LazyGridState.bringIntoSight(index: Int) {
    val info = layoutInfo
    val item =
        info.visibleItemsInfo.firstOrNull { it.index == index } ?: return scrollToItem(index)
    val top = info.viewportStartOffset
    val bottom = info.viewportEndOffset - info.afterContentPadding
    when {
        // Only the y offsets are used, so this expects a grid that scrolls vertically.
        item.offset.y < top -> scrollBy((item.offset.y - top).toFloat())

        item.offset.y + item.size.height > bottom ->
            scrollBy((item.offset.y + item.size.height - bottom).toFloat())
    }
}

/** (cells per row, cells a page jump moves), measured off the items on screen. */
fun LazyGridState.perLineAndPage(): Pair<Int, Int> {
    val items = layoutInfo.visibleItemsInfo
    // Counts the visible cells that share the first visible cell's row. With nothing visible,
    // firstOrNull is null, no row matches and the coerce yields 1.
    val perLine = items.count { it.row == items.firstOrNull()?.row }.coerceAtLeast(1)
    // A page is every visible cell minus one row, and never less than one row. Example: 3 columns
    // and 12 visible cells give (3, 9).
    return perLine to (items.size - perLine).coerceAtLeast(perLine)
}

/**
 * Filter field over the listing. It takes focus when shown; Escape closes it, Down or
 * Enter hands the keys to the listing, and while there is text the field shows how many
 * rows match.
 */
@Composable
fun FilterBar(
    text: String,
    shown: Int,
    of: Int,
    focus: FocusRequester,
    onChange: (String) -> Unit,
    onToList: () -> Unit,
    onClose: () -> Unit,
) {
    // Any failure from requestFocus is swallowed, so the bar still shows if focus cannot be taken.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedTextField(
            value = text,
            onValueChange = onChange,
            placeholder = { Text("Filter") },
            leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
            singleLine = true,
            modifier =
                Modifier.weight(1f)
                    .focusRequester(focus)
                    .onPreviewKeyEvent { ev ->
                        if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Only KeyDown events are handled here. Returning true stops Escape and
                        // Down before the text field sees them, and every other key goes on to the
                        // field.
                        when (ev.key) {
                            Key.Escape -> onClose()
                            // Arrow down moves the keys from the field to the rows.
                            Key.DirectionDown -> onToList()

                            else -> return@onPreviewKeyEvent false
                        }
                        // Reached only after Escape or Down was acted on.
                        true
                    },
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Done),
            // Enter hands the keys to the listing.
            keyboardActions = KeyboardActions(onDone = { onToList() }),
            suffix = {
                if (text.isNotEmpty())
                    Text(
                        "$shown of $of",
                        color = Keel.colors.ink3,
                        style = MaterialTheme.typography.bodySmall
                    )
            }
        )
        // Does the same as Escape in the field.
        KeelIconButton(Icons.Rounded.Close, contentDescription = "Stop filtering", onClick = onClose)
    }
}

/**
 * Takes a folder path (absolute, from ~, or relative to [here]) and hands it to [onGo];
 * whatever [onGo] reports back is shown as the field's error. [folders] feeds the
 * suggestions under the field.
 */
@Composable
fun GoToDialog(
    start: String,
    here: String,
    hostLabel: String,
    folders: suspend (String) -> List<String>,
    onGo: (String, (String) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    // Without a start text the field begins at the current folder.
    val startText = start.ifEmpty { here.trimEnd('/') + "/" }
    // The cursor starts at the end so typing appends. Example: here "/srv" gives "/srv/", and here
    // "/" trims to "" and comes back as "/".
    var text by remember { mutableStateOf(TextFieldValue(startText, TextRange(startText.length))) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Ignores a second submit while one is pending and ignores blank input. busy stays true until
    // onGo calls back, and a null reply clears the error.
    fun go() {
        if (busy || text.text.isBlank()) return
        busy = true
        onGo(text.text) {
            busy = false
            error = it
        }
    }
    val nameFocus = remember { FocusRequester() }
    // As in FilterBar, any failure from requestFocus is swallowed.
    LaunchedEffect(Unit) { runCatching { nameFocus.requestFocus() } }
    // enabled repeats go()'s guard, so the confirm button and the keyboard Go action refuse the
    // same cases.
    KeelDialog(
        title = "Go to folder",
        onDismiss = onDismiss,
        confirmLabel = "Go",
        onConfirm = ::go,
        confirmEnabled = text.text.isNotBlank() && !busy
    ) {
        OutlinedTextField(
            value = text,
            // Editing clears the last error.
            onValueChange = {
                text = it
                error = null
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().focusRequester(nameFocus),
            label = { Text("Folder on $hostLabel") },
            textStyle = monoMedium,
            keyboardOptions =
                KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Go
                ),
            keyboardActions = KeyboardActions(onGo = { go() }),
            isError = error != null,
            supportingText = {
                Text(
                    error
                        ?: "From the top (/), from your home folder (~), or from this folder: .. is the folder above.",
                    color = if (error != null) Keel.colors.coral else Keel.colors.ink3
                )
            },
        )
        // A picked suggestion replaces the whole text, puts the cursor at its end and clears any
        // error, as typing does.
        FolderSuggestions(
            text = text.text,
            here = here,
            folders = folders,
            onPick = {
                text = TextFieldValue(it, TextRange(it.length))
                error = null
            },
        )
    }
}

/**
 * Accepts files dropped onto this element from other apps while [enabled]. [onOver]
 * reports a drag entering, leaving or ending; [onDrop] receives the dropped URIs. Both
 * are read through rememberUpdatedState so the remembered target always calls the latest
 * callbacks. Drags that carry only text (other than text/uri-list) are declined.
 */
@Composable
fun Modifier.dropFromApps(
    enabled: Boolean,
    onOver: (Boolean) -> Unit,
    onDrop: (List<Uri>) -> Unit,
): Modifier {
    // When disabled, no drag target is attached and the modifier is returned unchanged.
    if (!enabled) return this
    val context = LocalContext.current
    // The activity is needed to request drag permissions. It may be null when the context chain
    // has no activity.
    val activity = context.findActivity()
    val onOverNow by rememberUpdatedState(onOver)
    val onDropNow by rememberUpdatedState(onDrop)
    // The target is created once. It reaches the current callbacks through the updated-state
    // holders, not through captured parameters.
    val target = remember {
        object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) = onOverNow(true)
            override fun onExited(event: DragAndDropEvent) = onOverNow(false)
            override fun onEnded(event: DragAndDropEvent) = onOverNow(false)

            override fun onDrop(event: DragAndDropEvent): Boolean {
                // The hover state is cleared first, so it is reset even when the drop is then
                // declined.
                onOverNow(false)
                val native = event.toAndroidDragEvent()
                // A drag with no clip data is declined.
                val clip = native.clipData ?: return false
                // Grants read access to the dropped content URIs.
                activity?.requestDragAndDropPermissions(native)
                // Only clip items that carry a URI are kept. Example: two file items and one
                // plain-text item give two URIs.
                val uris = (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
                // Returning false reports that the drop was not consumed when nothing usable
                // arrived.
                if (uris.isEmpty()) return false
                onDropNow(uris)
                return true
            }
        }
    }
    // A drag is accepted when any of its MIME types is not text, or is text/uri-list.
    return this.dragAndDropTarget(
        shouldStartDragAndDrop = { event ->
            val description = event.toAndroidDragEvent().clipDescription ?: return@dragAndDropTarget false
            (0 until description.mimeTypeCount).any {
                val mime = description.getMimeType(it)
                // Example: a clip described only as text/plain is declined, while image/png or
                // text/uri-list lets the drag start.
                !mime.startsWith("text/") || mime == "text/uri-list"
            }
        },
        target = target
    )
}

/** The activity behind this context, unwrapping ContextWrappers; null when there is none. */
private fun Context.findActivity(): Activity? {
    // Follows the baseContext chain until it finds an Activity.
    var context: Context = this
    // The loop ends at the first context that is not a ContextWrapper, and then null is returned.
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}
