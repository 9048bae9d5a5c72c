/*
 * Draws one row of a lazily listed SFTP folder tree: indented by depth, with a cell for the expand
 * arrow, a folder icon, the folder name and a context menu layered over the row. Expand state
 * lives in `openState` as a set of paths, and the arrow cell adds or removes the row's path there.
 * Children loaded so far come from `kids`, and the path chain `chain` decides which rows still
 * show an arrow. Every click and semantics callback is a small class instance kept by `remember`,
 * so it is rebuilt only when its keys change.
 */
package dev.keel.android.feature.sftp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.keel.android.ui.components.onMiddleClick
import dev.keel.android.ui.components.onSecondaryClick
import dev.keel.android.ui.theme.Keel

/**
 * Holds the tree inputs shared by every row; `invoke` is called once per visible index from the
 * lazy list, and `index` must be inside `items`.
 */
internal class FolderTreeItemContent(
    private val items: List<TreeLine>,
    private val kids: Map<String, List<String>>,
    private val chain: List<String>,
    private val sftpState: dev.keel.android.feature.sftp.SftpUiState,
    private val openState: MutableState<Set<String>>,
    private val dropTarget: (String) -> Modifier,
    private val onOpenInOther: (TreeLine) -> Unit,
    private val onOpen: (TreeLine) -> Unit,
    private val menuFor: TreeMenu,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        // Expanded means the exact path string is in the set, so "/a" and "/a/" count as different
        // folders.
        val open = line.path in openState.value
        // Null means the children have not been loaded yet, which is different from a loaded,
        // empty list.
        val kidList = kids[line.path]
        // A row is a leaf only when its children are known to be empty and it is not an inner step
        // of `chain`. With chain ["/", "/home", "/home/a"] and empty children everywhere, "/home"
        // keeps its arrow and "/home/a" does not. A row with unloaded children always keeps its
        // arrow.
        val leaf = kidList?.isEmpty() == true &&
            (line.path !in chain || line.path == chain.last())
        // The root keeps "/" as its name, and "/home/a" shows "a".
        val name = if (line.path == "/") "/" else line.path.substringAfterLast('/')
        val current = line.path == sftpState.path
        // Each row slot keeps its own menu flag; the secondary click sets it and the dismiss
        // callback clears it.
        val menuOpen = remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .then(dropTarget(line.path))
                    .onMiddleClick(remember(onOpenInOther, line) {
                        OpenInOtherAction(onOpenInOther, line)
                    })
                    .onSecondaryClick(onSecondaryClick = remember {
                        // No key is needed here because `menuOpen` is the same state object for
                        // the life of this slot.
                        SecondaryClickAction(menuOpen)
                    })
                    .background(if (current) Keel.colors.deck3 else Keel.colors.deck)
                    .clickable(
                        onClick = remember(onOpen, line) { OpenAction(onOpen, line) },
                        role = Role.Button,
                        onClickLabel = "Show $name",
                    )
                    .semantics(mergeDescendants = false, properties = remember(leaf, open) {
                        ExpandedSemantics(leaf, open)
                    })
                    .padding(start = (4 + line.depth * 14).dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A leaf has nothing to open, so it gets an empty cell to
                // keep its folder icon lined up under its parent's.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .then(
                            if (leaf) {
                                // Without a click target, the leaf's empty 32dp cell still takes
                                // the arrow's space.
                                Modifier
                            } else {
                                Modifier
                                    .clickable(
                                        onClick = remember(open, line, openState) {
                                            // `open` is a key because the action captures the
                                            // state at composition time; without it the toggle
                                            // would keep adding or removing based on a stale
                                            // value.
                                            ToggleAction(open, line, openState)
                                        },
                                        role = Role.Button,
                                    )
                                    .semantics(mergeDescendants = false, properties =
                                        remember(open, name) {
                                            ToggleSemantics(open, name)
                                        })
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The arrow points down when the row is expanded and right when it is
                    // collapsed.
                    if (!leaf) {
                        Icon(
                            if (open) Icons.Rounded.KeyboardArrowDown
                            else Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Keel.colors.ink3,
                        )
                    }
                }
                // The folder icon shows as open both for the folder currently shown and for an
                // expanded one, so those two cases look the same.
                Icon(
                    if (current || open) Icons.Rounded.FolderOpen else Icons.Rounded.Folder,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Keel.colors.signalText,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    name,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Keel.colors.ink,
                    fontWeight = if (current) FontWeight.SemiBold else null,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Sitting in the same Box as the row, the menu is drawn over it, starting at its top
            // left corner.
            menuFor.Show(
                menuOpen.value,
                line.path,
                null,
                // A menu entry has been chosen, or the click landed
                // outside.
                remember { DismissMenu(menuOpen) },
            )
        }
    }
}

// Click and semantics callbacks, each kept by `remember` under the row's keys.
private class OpenInOtherAction(
    private val onOpenInOther: (TreeLine) -> Unit,
    private val line: TreeLine,
) : () -> Unit {
    /**
     * Forwards the row's line to the middle-click handler unchanged.
     */
    override fun invoke() = onOpenInOther(line)
}

private class SecondaryClickAction(
    private val menuOpen: MutableState<Boolean>,
) : (androidx.compose.ui.unit.DpOffset) -> Unit {
    override fun invoke(pos: androidx.compose.ui.unit.DpOffset) {
        // The pointer position is ignored; the menu always opens at the row's top left.
        menuOpen.value = true
    }
}

private class DismissMenu(
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Closing only clears the flag; `menuFor.Show` sees the change on the next recomposition.
        menuOpen.value = false
    }
}

private class OpenAction(
    private val onOpen: (TreeLine) -> Unit,
    private val line: TreeLine,
) : () -> Unit {
    /**
     * Selecting the row forwards its line to `onOpen`; expanding is handled only by the arrow
     * cell.
     */
    override fun invoke() = onOpen(line)
}

private class ExpandedSemantics(
    private val leaf: Boolean,
    private val open: Boolean,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        with(receiver) {
            // This describes the whole row, separately from the arrow cell, which has its own
            // semantics.
            role = Role.Button
            // A leaf is not unexpanded, only childless.
            if (!leaf) stateDescription = if (open) "Expanded" else "Collapsed"
        }
    }
}

private class ToggleAction(
    private val open: Boolean,
    private val line: TreeLine,
    private val openState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Writing a new set instead of changing the old one in place lets the snapshot state
        // notice the change and recompose the rows that read it.
        if (open) openState.value -= line.path
        else openState.value += line.path
    }
}

private class ToggleSemantics(
    private val open: Boolean,
    private val name: String,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        with(receiver) {
            role = Role.Button
            // A screen reader hears both the current state and, from the description, the action a
            // tap will take: "Collapse a" when expanded, "Expand a" when collapsed.
            stateDescription = if (open) "Expanded" else "Collapsed"
            contentDescription = if (open) "Collapse $name" else "Expand $name"
        }
    }
}
