/*
 * Builds the dropdown of actions for one tree path. Every item first calls onClose and then hands
 * the path to the matching callback given at construction. The optional star pair adds reorder and
 * unstar entries between dividers.
 */
package dev.keel.android.feature.sftp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.MenuItemColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import dev.keel.android.ui.theme.Keel

/**
 * Context menu for a folder tree row. Open, Copy path and Hide are always shown;
 * "Open in other" only when [canOpenInOther]. When a star position (index, count)
 * is given, move and unstar entries are added.
 */
class TreeMenu(
    private val onOpen: (String) -> Unit,
    private val onOpenInOther: (String) -> Unit,
    private val onCopyPath: (String) -> Unit,
    private val onHide: () -> Unit,
    private val onMoveStar: (String, Int) -> Unit,
    private val canOpenInOther: Boolean,
    private val onUnstar: (String) -> Unit = {},
) {
    // Visibility follows open alone, so the caller owns that state and must clear it in onClose,
    // which serves both for dismissal and for every item click.
    @Composable
    fun Show(open: Boolean, path: String, star: Pair<Int, Int>?, onClose: () -> Unit) {
        val c = Keel.colors
        DropdownMenu(
            expanded = open,
            onDismissRequest = onClose,
            containerColor = c.deck2,
        ) {
            // The accent colors go only to Open, setting it apart from the plain entries below.
            val item = accentItem()
            DropdownMenuItem(text = { Text("Open") },
                leadingIcon = leadingIcon(Icons.Outlined.Terminal),
                onClick = { onClose(); onOpen(path) }, colors = item)
            if (canOpenInOther) {
                DropdownMenuItem(
                    text = { Text("Open in other") },
                    onClick = { onClose(); onOpenInOther(path) },
                )
            }
            DropdownMenuItem(text = { Text("Copy path") },
                onClick = { onClose(); onCopyPath(path) })
            // The pair is (index, count) of this path among starred entries. For example, index 0
            // of 3 disables Move up, and Move down asks for index 1.
            star?.let { (index, count) ->
                HorizontalDivider(color = c.riggingSoft)
                DropdownMenuItem(text = { Text("Move up") }, enabled = index > 0,
                    leadingIcon = leadingIcon(Icons.Outlined.ArrowUpward),
                    onClick = { onClose(); onMoveStar(path, index - 1) })
                // The index < count - 1 check stops the last entry from moving down; with index 2
                // of 3 this entry is disabled.
                DropdownMenuItem(text = { Text("Move down") }, enabled = index < count - 1,
                    leadingIcon = leadingIcon(Icons.Outlined.ArrowDownward),
                    onClick = { onClose(); onMoveStar(path, index + 1) })
                HorizontalDivider(color = c.riggingSoft)
                DropdownMenuItem(text = { Text("Unstar") },
                    leadingIcon = leadingIcon(Icons.Outlined.StarBorder),
                    onClick = { onClose(); onUnstar(path) })
            }
            // The divider is drawn with or without the star block, so Hide always sits apart at
            // the bottom.
            HorizontalDivider(color = c.riggingSoft)
            DropdownMenuItem(text = { Text("Hide") }, onClick = { onClose(); onHide() })
        }
    }
}

/** Menu item colours in the accent, for the entry that stands apart. */
@Composable
private fun accentItem(): MenuItemColors =
    MenuDefaults.itemColors(textColor = Keel.colors.signalText, leadingIconColor = Keel.colors.signalText)

/** A menu item's leading [icon], drawn without a description (the item's text says it). */
private fun leadingIcon(icon: ImageVector): @Composable () -> Unit = { Icon(icon, contentDescription = null) }
