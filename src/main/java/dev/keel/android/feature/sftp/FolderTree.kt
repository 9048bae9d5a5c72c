package dev.keel.android.feature.sftp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.ReorderState
import dev.keel.android.ui.components.onMiddleClick
import dev.keel.android.ui.components.onSecondaryClick
import dev.keel.android.ui.theme.Keel

/** The root and every ancestor folder of [path], outermost first. */
fun ancestorsOf(path: String): List<String> {
    val segments = path.trim('/').split('/').filter { it.isNotEmpty() }
    return listOf("/") + segments.indices.map { "/" + segments.take(it + 1).joinToString("/") }
}

/** Flattens the tree from the root into indented lines, descending only into [open] folders. */
fun treeLines(open: Set<String>, kids: Map<String, List<String>>, chain: List<String>): List<TreeLine> {
    val out = ArrayList<TreeLine>()
    fun walk(path: String, depth: Int) {
        out.add(TreeLine(path, depth))
        if (path in open) {
            val children = kids[path] ?: emptyList()
            // An open chain folder always shows the next step of the chain, even before it is listed
            val next = chain.getOrNull(chain.indexOf(path) + 1)
            for (c in if (next != null && path in chain && next !in children) children + next else children) {
                walk(c, depth + 1)
            }
        }
    }
    walk("/", 0)
    return out
}

internal fun child(dir: String, name: String): String =
    if (dir == "/") "/$name" else "$dir/$name"

/**
 * The folder tree: home, the starred places and the path's ancestor
 * chain with its expanded subfolders, all as one indented list.
 * A click opens a folder, middle-click opens it in the other pane and
 * a secondary click shows its context menu.
 */
@Composable
fun FolderTree(
    state: SftpUiState,
    folders: suspend (String) -> List<String>,
    onOpen: (String) -> Unit,
    onOpenInOther: (String) -> Unit,
    dropTarget: (filePath: String) -> Modifier,
    modifier: Modifier = Modifier,
    onMoveStar: (path: String, toIndex: Int) -> Unit = { _, _ -> },
    onUnstar: (path: String) -> Unit = {},
    onCopyPath: (path: String) -> Unit = {},
    onHide: () -> Unit = {},
    canOpenInOther: Boolean = false,
) {
    val menu = TreeMenu(onOpen, onOpenInOther, onCopyPath, onHide, onMoveStar, canOpenInOther, onUnstar)
    val starReorder = remember { ReorderState() }

    val chain = remember(state.path) { if (state.path.isEmpty()) listOf("/") else ancestorsOf(state.path) }
    // Dropped when hidden files are shown or hidden, so every expanded folder is listed again
    val kids = remember(state.hostLabel, state.showHidden) { mutableStateMapOf<String, List<String>>() }
    val expanded = remember(state.hostLabel) { mutableStateOf(emptySet<String>()) }
    // The chain's folders are expanded whenever the chain changes
    LaunchedEffect(chain) {
        expanded.value = expanded.value + chain.dropLast(1)
    }
    // The current folder's subfolders come for free from its own listing
    LaunchedEffect(state.path, state.entries, state.showHidden) {
        if (state.path.isNotEmpty()) {
            kids[state.path] = state.entries
                .filter { it.folderLike && (state.showHidden || !it.name.startsWith(".")) }
                .map { child(state.path, it.name) }
        }
    }
    // Every expanded folder's subfolders, fetched once for each hidden-files setting
    val fullyExpanded = expanded.value
    LaunchedEffect(fullyExpanded, state.showHidden) {
        for (folder in expanded.value) {
            if (folder in kids) continue
            kids[folder] = folders(folder)
                .filter { state.showHidden || !it.startsWith(".") }
                .sortedWith(String.CASE_INSENSITIVE_ORDER)
                .map { child(folder, it) }
        }
    }

    val lines = treeLines(expanded.value, kids, chain)

    val lazyState = rememberLazyListState()
    LazyColumn(
        modifier = modifier.fillMaxHeight().background(Keel.colors.deck),
        state = lazyState,
    ) {
        if (state.home.isNotEmpty()) {
            item(key = "home") { PlaceLine(Icons.Rounded.Home, "Home", state.home, state.path == state.home, onOpen, onOpenInOther, dropTarget, menu) }
        }
        itemsIndexed(state.starred, key = { _, path -> "star:$path" }) { index, path ->
            // A starred row is dragged into a new place in the list.
            FolderItemContent(state.starred, state, onOpen, onOpenInOther, dropTarget, menu, starReorder, onMoveStar)(this, index)
        }
        item(key = "rule") {
            Box(
                modifier = Modifier
                    .padding(horizontal = 10.dp, vertical = 3.dp)
                    .height(1.dp)
                    .background(Keel.colors.riggingSoft),
            )
        }
        items(lines.size, key = { lines[it].path }) { i ->
            FolderTreeItemContent(lines, kids, chain, state, expanded, dropTarget, { onOpenInOther(it.path) }, { onOpen(it.path) }, menu)(this, i)
        }
    }

    // Keep the current folder in view; its line sits below the home row,
    // the starred places and the rule
    LaunchedEffect(state.path, lines.size) {
        val hit = lines.indexOfFirst { it.path == state.path }
        if (hit >= 0) {
            lazyState.animateScrollToItem((hit + 2 + state.starred.size).coerceAtLeast(0))
        }
    }
}

/** A home or starred place line. A click opens it, middle-click opens it
 *  in the other pane and a secondary click shows its context menu. */
@Composable
internal fun PlaceLine(
    icon: ImageVector,
    label: String,
    path: String,
    isCurrent: Boolean,
    onOpen: (String) -> Unit,
    onOpenInOther: (String) -> Unit,
    dropTarget: (filePath: String) -> Modifier,
    menu: TreeMenu,
    /** index and total, starred rows only */
    star: Pair<Int, Int>? = null,
    modifier: Modifier = Modifier,
    /** this row is lifted (a reorder carry is in flight) */
    dragged: Boolean = false,
) {
    val menuOpen = remember { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        val finalMod = Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .then(dropTarget(path))
            .onMiddleClick { onOpenInOther(path) }
            .onSecondaryClick { menuOpen.value = true }
            .background(if (isCurrent || dragged) Keel.colors.deck3 else Keel.colors.deck)
            .clickable(onClickLabel = "Show $label", role = Role.Button) { onOpen(path) }
            .padding(horizontal = 12.dp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = finalMod,
        ) {
            Icon(icon, contentDescription = null, tint = Keel.colors.signalText, modifier = Modifier.size(18.dp))
            Text(label, color = Keel.colors.ink, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        menu.Show(menuOpen.value, path, star, { menuOpen.value = false })
    }
}
