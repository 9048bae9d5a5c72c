/*
 * Drives the terminal's session tab strip and the status overlay shown over a session that isn't
 * connected. StatusOverlay turns the session state into a spoken announcement, shows a thin
 * progress bar during the transitional states, and fades a content panel in for every state except
 * Connected. The tab helpers share two maps of tab x-positions and widths, keyed by tab id.
 * recordTabBounds fills these maps only while no drag is active, so sessionTabsLanding measures
 * the drag offset against the layout from before the drag. Selecting, closing and moving a tab are
 * forwarded to TerminalActions by tab id.
 */
package dev.keel.android.terminal

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import dev.keel.android.sessions.SessionState
import dev.keel.android.ui.components.LiveAnnouncement
import dev.keel.android.ui.theme.Keel

@Composable
private fun StatusOverlay(ui: SessionTabUi, actions: TerminalActions) {
    val colors = Keel.colors
    val s = ui.state
    val announcement = when (s) {
        SessionState.Connecting -> "Connecting to ${ui.title}"
        SessionState.Authenticating -> "Signing in to ${ui.title}"
        SessionState.Connected -> "Connected to ${ui.title}"
        is SessionState.Reconnecting -> "Connection to ${ui.title} lost. Reconnecting."
        is SessionState.Failed -> "Couldn't connect to ${ui.title}. ${s.message}"
        is SessionState.Closed -> "Session ${ui.title} ended."
    }
    // Only the Failed state passes assertive as true; every other state uses the default.
    LiveAnnouncement(announcement, assertive = s is SessionState.Failed)

    // Failed and Closed are left out, so those states show the overlay without a progress bar.
    val busy = s is SessionState.Connecting || s is SessionState.Authenticating || s is SessionState.Reconnecting
    if (busy) {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth().height(2.dp),
            color = colors.signal,
            trackColor = Color.Transparent
        )
    }
    // The overlay stays visible for Failed and Closed as well, and fades out only on Connected.
    AnimatedVisibility(
        visible = s !is SessionState.Connected,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // Passing this hands the AnimatedVisibility content scope to the content.
        StatusOverlayContent(s, colors, ui, actions, this)
    }
}

/**
 * Returns the index the dragged tab would land on: the number of other tabs whose center lies
 * before the dragged tab's center shifted by the drag offset, or -1 if [rawId] is not in [ids].
 */
private fun sessionTabsLanding(
    spanX: HashMap<String, Float>,
    spanW: HashMap<String, Float>,
    dragOffset: MutableState<Float>,
    rawId: String?,
    ids: List<String>
): Int {
    if (rawId == null || rawId !in ids) return -1
    // Missing entries count as 0. Example: other centers at 40 and 240, dragged center 140, drag
    // +150 gives 290, which crosses both and lands on 2; with no drag it stays at its own index 1.
    val dragged = (spanX[rawId] ?: 0f) + (spanW[rawId] ?: 0f) / 2f + dragOffset.value
    var crossed = 0
    for (id in ids) {
        if (id != rawId) {
            val c = (spanX[id] ?: 0f) + (spanW[id] ?: 0f) / 2f
            // A strict less-than means a center exactly equal to the dragged point is not crossed.
            if (c < dragged) crossed++
        }
    }
    return crossed
}

private fun moveTabLeft(actions: TerminalActions, ui: SessionTabUi, index: Int): Boolean {
    // Returns true so the accessibility action reports itself handled; tabSemantics offers this
    // only when index is above 0.
    actions.move(ui.id, index - 1)
    return true
}

private fun moveTabRight(actions: TerminalActions, ui: SessionTabUi, index: Int): Boolean {
    actions.move(ui.id, index + 1)
    return true
}

// Tab bounds are only recorded while no tab is being dragged.
private fun recordTabBounds(
    spanX: HashMap<String, Float>,
    ui: SessionTabUi,
    spanW: HashMap<String, Float>,
    draggingId: MutableState<String?>,
    coordinates: LayoutCoordinates
) {
    // If bounds were written during a drag, other tabs' moved positions would shift the centers
    // the landing index is computed from.
    if (draggingId.value == null) {
        spanX[ui.id] = coordinates.positionInParent().x
        spanW[ui.id] = coordinates.size.width.toFloat()
    }
}

private fun selectTab(actions: TerminalActions, ui: SessionTabUi) {
    actions.select(ui.id)
}

// Move actions are only offered where the tab can actually move in that direction.
private fun SemanticsPropertyReceiver.tabSemantics(
    isSelected: Boolean,
    ui: SessionTabUi,
    moveLeft: CustomAccessibilityAction,
    moveRight: CustomAccessibilityAction,
    index: Int,
    tabs: List<*>
) {
    selected = isSelected
    stateDescription = stateLabel(ui.state)
    // A single tab gets neither action, the first tab gets no move-left, and the last tab gets no
    // move-right.
    customActions = listOfNotNull(
        if (index <= 0) null else moveLeft,
        if (index >= tabs.size - 1) null else moveRight
    )
}

private fun closeTab(actions: TerminalActions, ui: SessionTabUi) {
    actions.close(ui.id)
}
