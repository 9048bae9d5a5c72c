/*
 * Lays out the SFTP route as one pane, or as two panes with separate SftpViewModel instances once
 * at least 840 dp wide. The second pane's host, start path and key counter live in saveable state,
 * and changing the key builds a new view model for that pane. Whenever either pane's address, its
 * entries or the selection mode change, each view model is told what the other pane shows, so
 * copies and opens can cross panes. One rightFocused flag decides which pane is focused and
 * active; touches, swipes and cross-pane actions set it. The drag layer is drawn over everything.
 */
package dev.keel.android.ui.nav

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.keel.android.di.AppContainer
import dev.keel.android.feature.sftp.FileDragLayer
import dev.keel.android.feature.sftp.FileDragState
import dev.keel.android.feature.sftp.OtherPane
import dev.keel.android.feature.sftp.SftpViewModel
import dev.keel.android.ui.keelViewModel
import dev.keel.android.ui.theme.Keel

// Content of the SFTP route: a single pane on narrow screens, otherwise two panes side by side,
// the second one starting with a host chooser.
@Composable
private fun SftpRouteContent(
    model: SftpViewModel,
    onBack: () -> Unit,
    onEdit: (String) -> Unit,
    startHostId: String?,
    container: AppContainer,
    dragState: FileDragState,
) {
    Box(Modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Narrow widths show only the left pane with no cross-pane wiring, and the early
            // return means none of the second-pane state below is composed there.
            if (maxWidth < 840.dp) {
                SftpPane(model, onBack, onEdit)
                return@BoxWithConstraints
            }
            // Null means no host is picked yet, so the right box shows the host chooser instead of
            // a pane.
            var secondHostId by rememberSaveable { mutableStateOf<String?>(null) }
            // Start path for the next second-pane view model; it only takes effect when the key
            // changes and a new model is built.
            var secondPath by rememberSaveable { mutableStateOf<String?>(null) }
            // Bumped by every pick, so picking the same host again resolves a fresh view model.
            var paneKey by rememberSaveable { mutableStateOf(0) }
            // Shared selection mode of both panes; held with plain remember, so unlike host and
            // path it is not restored after recreation.
            var selecting by remember { mutableStateOf(false) }
            // False means the left pane holds focus and is active; both panes derive focused and
            // active from this one flag.
            var rightFocused by remember { mutableStateOf(false) }
            // The key joins host id and paneKey, e.g. host "a" after two picks gives "sftp2:a:2",
            // so every pick resolves a different view model.
            val currentSftp = secondHostId?.let { hostId ->
                keelViewModel(key = "sftp2:$hostId:$paneKey") { appContainer ->
                    SftpViewModel(appContainer, hostId, secondPath)
                }
            }
            val leftState = model.state.collectAsStateWithLifecycle()
            // Null while no second host is picked, which also leaves rightAddressing and
            // rightEntries null.
            val rightState = currentSftp?.state?.collectAsStateWithLifecycle()?.value
            val leftHostLabel = leftState.value.hostLabel
            val leftPath = leftState.value.path
            // An empty path shows as an ellipsis, e.g. label "box" with an empty path gives "box ·
            // …".
            val leftAddressing = "$leftHostLabel · ${leftPath.ifEmpty { "…" }}"
            val rightAddressing =
                rightState?.let { "${it.hostLabel} · ${it.path.ifEmpty { "…" }}" }
            // Copies of each pane's entries, rebuilt only when that pane's list changes.
            val leftEntries = remember(leftState.value.entries) { leftState.value.entries.map { it.copy() } }
            val rightEntries = remember(rightState?.entries) { rightState?.entries?.map { it.copy() } }
            // Tell each pane what the other one shows.
            LaunchedEffect(selecting, leftEntries, rightEntries, leftAddressing, rightAddressing) {
                model.setOtherPane(rightAddressing, rightEntries, selecting)
                currentSftp?.setOtherPane(leftAddressing, leftEntries, selecting)
            }
            // Clears both selections and leaves selection mode; used when a pane ends selection
            // mode, opens a path in the other pane, or the right pane goes back.
            val clearSelections = {
                model.clearSelection()
                currentSftp?.clearSelection()
                selecting = false
            }
            // Sign of a movement toward the end side, mirrored for right-to-left layouts.
            val direction = if (LocalLayoutDirection.current == LayoutDirection.Rtl) -1 else 1
            Row(Modifier.fillMaxSize()) {
                Box(
                    Modifier.weight(1f).fillMaxHeight().touchedFirst {
                        rightFocused = false
                    },
                ) {
                    // The left pane learns of the right one only after a host is picked, and a
                    // swipe whose delta times direction is positive, toward the end side, moves
                    // focus right.
                    SftpPane(
                        model = model,
                        onBack = onBack,
                        onEdit = onEdit,
                        otherPane = rightAddressing?.let { OtherPane(it, selecting, false) },
                        onCopyFromOtherPane = { items ->
                            currentSftp?.copyFromOtherPane(model.clipFor(items))
                        },
                        otherModel = currentSftp,
                        onSelectionModeChange = { active ->
                            selecting = active
                            if (!active) clearSelections()
                        },
                        focused = !rightFocused,
                        onSwipe = { delta ->
                            if (delta * direction > 0) rightFocused = true
                        },
                        onOpenInOtherPane = { path ->
                            clearSelections()
                            if (currentSftp != null && secondHostId == startHostId) {
                                // The right pane already shows the start host, so the existing
                                // view model navigates instead of being rebuilt.
                                currentSftp.open(path)
                            } else {
                                // Otherwise a new right view model for startHostId is built at
                                // this path; bumping the key forces that even when the host id is
                                // unchanged.
                                secondPath = path
                                paneKey += 1
                                secondHostId = startHostId
                            }
                            rightFocused = true
                        },
                        active = !rightFocused,
                        onFocusOther = {
                            if (currentSftp != null) {
                                // Returning true reports that focus moved; with no right pane
                                // there is nowhere to go, so it returns false.
                                rightFocused = true
                                true
                            } else {
                                false
                            }
                        },
                        onFocus = { rightFocused = false },
                    )
                }
                VerticalDivider(color = Keel.colors.riggingSoft)
                Box(
                    Modifier.weight(1f).fillMaxHeight().touchedFirst {
                        // Touching anywhere in the right box, chooser included, gives focus to the
                        // right side.
                        rightFocused = true
                    },
                ) {
                    if (currentSftp == null) {
                        // A pick bumps paneKey and sets the host, which makes currentSftp non-null
                        // and swaps the chooser for a pane.
                        HostFilesChooser(
                            container = container,
                            onPick = {
                                paneKey += 1
                                secondHostId = it
                            },
                        )
                    } else {
                        // Back clears selections, disconnects and nulls the host so the chooser
                        // returns; a swipe toward the start side hands focus back left.
                        SftpPane(
                            model = currentSftp,
                            onBack = {
                                clearSelections()
                                currentSftp.disconnect()
                                secondHostId = null
                            },
                            onEdit = onEdit,
                            otherPane = OtherPane(leftAddressing, selecting, true),
                            onCopyFromOtherPane = { items ->
                                model.copyFromOtherPane(currentSftp.clipFor(items))
                            },
                            otherModel = model,
                            onSelectionModeChange = { active ->
                                selecting = active
                                if (!active) clearSelections()
                            },
                            focused = rightFocused,
                            onSwipe = { delta ->
                                if (delta * direction < 0) rightFocused = false
                            },
                            onOpenInOtherPane = { path ->
                                rightFocused = false
                                if (secondHostId == startHostId) {
                                    // The left model opens the path only while the right pane
                                    // shows startHostId; otherwise focus still moves left but
                                    // nothing opens.
                                    model.open(path)
                                }
                            },
                            paneTag = "2",
                            active = rightFocused,
                            onFocus = { rightFocused = true },
                        )
                    }
                }
            }
        }
        // Placed after the constraint box inside the outer Box, so the drag layer covers both
        // panes and the divider.
        FileDragLayer(dragState)
    }
}
