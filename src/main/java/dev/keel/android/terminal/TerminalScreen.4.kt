/*
 * Compose pieces for the terminal's session tabs: an overflow menu of per-tab actions, a waiting
 * indicator for browsing files, and the spoken label, mark and tint for a SessionState. Menu items
 * hand the tab's id to TerminalActions. stateLabel, SessionStateMark and stateColor group the same
 * states, so the words, shape and colour shown for a session agree.
 */
package dev.keel.android.terminal

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.keel.android.sessions.SessionState
import dev.keel.android.ui.components.LiveAnnouncement
import dev.keel.android.ui.components.StatusDot
import dev.keel.android.ui.theme.Keel

/** The session tab menu. Each item closes the menu's interaction before acting. */
@Composable
private fun TabMenu(
    ui: SessionTabUi,
    actions: TerminalActions,
    interactionSettled: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    // expanded is fixed at true, so the menu shows whenever TabMenu is composed. The caller hides
    // it by dropping TabMenu once onDismiss fires.
    OverflowMenu(
        expanded = true,
        onDismiss = onDismiss,
    ) {
        // No item calls onDismiss itself. Each only sets interactionSettled to false and then runs
        // its action.
        OverflowItem(
            label = "Open in new window",
            description = "Opens a fresh connection to this host: a second window.",
            onClick = {
                interactionSettled.value = false
                actions.openInNewWindow(ui.id)
            },
        )
        // Retry appears only for a Failed session. Every other state gets just the open and close
        // items.
        if (ui.state is SessionState.Failed) {
            OverflowItem(
                label = "Retry",
                description = "Connects again with the errors cleared.",
                onClick = {
                    interactionSettled.value = false
                    actions.retry(ui.id)
                },
            )
        }
        OverflowItem(
            label = "Close",
            description = "Ends this session and un-dials the connection.",
            onClick = {
                interactionSettled.value = false
                actions.close(ui.id)
            },
        )
    }
}

/** The browse-files action's waiting state. */
@Composable
private fun BrowseFilesBusy() {
    // Both a spinner for sighted users and a live announcement for screen-reader users.
    Box(
        Modifier
            .size(48.dp)
            .semantics(mergeDescendants = true) {
                // mergeDescendants makes the box one accessibility node, so the spinner is read
                // through this label and state rather than on its own.
                contentDescription = "Browse files"
                stateDescription = "Finding the folder the terminal is in"
            },
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            Modifier.size(20.dp),
            color = Keel.colors.signal,
            strokeWidth = 2.dp,
        )
    }
    // The announcement uses the same sentence as the stateDescription, so the message is spoken
    // even when focus is elsewhere.
    LiveAnnouncement("Finding the folder the terminal is in")
}

/** How a session's state is spoken. */
fun stateLabel(s: SessionState): String = when (s) {
    // The first three states are matched by equality as single objects. The rest are matched with
    // is, by type.
    SessionState.Connected -> "Connected"
    SessionState.Connecting -> "Connecting"
    SessionState.Authenticating -> "Signing in"
    is SessionState.Reconnecting -> "Reconnecting"
    is SessionState.Failed -> "Couldn't connect"
    is SessionState.Closed -> "Ended"
}

/** The shape carries the state so colour never has to. */
@Composable
fun SessionStateMark(s: SessionState, size: Dp) {
    val tint = stateColor(s)
    // Connected shows a dot, Failed an error icon and Closed a hollow ring. Any other state shows
    // a sync icon. Icons are drawn size + 6.dp, so size 8.dp gives a 14.dp icon, and their null
    // description leaves the mark unspoken.
    when (s) {
        SessionState.Connected ->
            StatusDot(tint, size = size)
        is SessionState.Failed -> Icon(
            Icons.Rounded.ErrorOutline,
            null,
            Modifier.size(size + 6.dp),
            tint = tint,
        )
        is SessionState.Closed -> Box(
            Modifier
                .size(size)
                .border(1.5.dp, tint, CircleShape),
        )
        else -> Icon(
            Icons.Rounded.Sync,
            null,
            Modifier.size(size + 6.dp),
            tint = tint,
        )
    }
}

@Composable
fun stateColor(s: SessionState): Color {
    // The else branch groups the same in-between states as SessionStateMark's sync icon, so they
    // share signal, the colour BrowseFilesBusy's spinner also uses.
    return when (s) {
        SessionState.Connected -> Keel.colors.sea
        is SessionState.Failed -> Keel.colors.coral
        is SessionState.Closed -> Keel.colors.ink3
        else -> Keel.colors.signal
    }
}
