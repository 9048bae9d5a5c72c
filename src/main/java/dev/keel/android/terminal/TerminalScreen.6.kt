/*
 * Draws the overlay card that sits over a terminal tab whenever its session is not simply running,
 * choosing its content from the SessionTabUi state. Four flags are derived from the state, and one
 * when-block turns each into a spinner, a countdown, an error or an end-of-session message. Every
 * button sends its click through a top-level handler that receives both the TerminalActions and
 * the tab's ui. A failure with the LOCAL_NETWORK_DENIED code is the one case that calls a system
 * helper directly. Only the reconnecting state leaves the terminal visible and undimmed behind the
 * card.
 */
package dev.keel.android.terminal

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.keel.android.net.openLocalNetworkSettings
import dev.keel.android.sessions.SessionState
import dev.keel.android.ui.components.MonoText
import dev.keel.android.ui.components.PrimaryButton
import dev.keel.android.ui.components.SecondaryButton
import dev.keel.android.ui.theme.KeelColors

// Status overlay shown over a terminal session while it connects, signs in,
// reconnects, fails or has ended, with the buttons offered for each state.
@Composable
private fun AnimatedVisibilityScope.StatusOverlay(
    ui: SessionTabUi,
    colors: KeelColors,
    actions: TerminalActions,
) {
    val state = ui.state
    // Connecting and Authenticating are matched with == and share one spinner branch, while the
    // other states are matched with is because they carry data such as a countdown, a message or
    // an exit code.
    val connecting = state == SessionState.Connecting || state == SessionState.Authenticating
    val reconnecting = state is SessionState.Reconnecting
    val failed = state is SessionState.Failed
    val closed = state is SessionState.Closed

    // While reconnecting the backdrop stays transparent and the card sits at the top;
    // the other states dim the screen and center the card.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(
                    if (reconnecting) Color.Transparent else colors.hull.copy(alpha = 0.55f),
                ),
        contentAlignment = if (reconnecting) Alignment.TopCenter else Alignment.Center,
    ) {
        // The first padding keeps a 24dp margin from the screen edges outside the clip and border,
        // and the last one pads the content inside the border. The card grows no wider than 420dp.
        Column(
            modifier =
                Modifier
                    .padding(24.dp)
                    .widthIn(max = 420.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.deck)
                    .border(1.dp, colors.rigging, RoundedCornerShape(10.dp))
                    .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The flags come from distinct state types, so at most one branch runs.
            when {
                connecting -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        strokeWidth = 3.dp,
                        color = colors.signal,
                    )
                    Spacer(Modifier.height(14.dp))
                    // Only the Connecting state names the host from ui.title; Authenticating shows
                    // a generic sign-in line.
                    Text(
                        if (state == SessionState.Connecting) {
                            "Connecting to ${ui.title}"
                        } else {
                            "Signing in"
                        },
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.ink,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(4.dp))
                    MonoText(ui.subtitle, color = colors.ink3)
                    Spacer(Modifier.height(14.dp))
                    // The handler gets the ui as well as the actions, so it can act on this tab's
                    // session rather than on any session.
                    SecondaryButton("Cancel", onClick = { cancelConnecting(actions, ui) })
                }

                reconnecting -> {
                    val r = state
                    // This rounds the remaining milliseconds up to whole seconds. For example,
                    // 1500 ms gives 2499 / 1000 = 2 s and 1 ms gives 1 s, so the label never reads
                    // 0 s while time remains.
                    val secs = (r.inMillis + 999) / 1000
                    Text(
                        buildString {
                            append("Connection lost. Reconnecting")
                            // The check uses the raw millisecond value, so zero or less shows an
                            // ellipsis instead of a countdown.
                            if (r.inMillis > 0) append(" in $secs s") else append("…")
                        },
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.ink,
                        textAlign = TextAlign.Center,
                    )
                    // The attempt count comes from the Reconnecting state and is shown beneath the
                    // countdown.
                    Text(
                        "Attempt ${r.attempt}",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.ink3,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Disconnect is listed first as the secondary choice, and Reconnect now is the
                    // primary one.
                    OverlayButtons {
                        SecondaryButton("Disconnect", onClick = { disconnect(actions, ui) })
                        PrimaryButton("Reconnect now", onClick = { reconnectNow(actions, ui) })
                    }
                }

                failed -> {
                    val f = state
                    Icon(
                        Icons.Rounded.ErrorOutline,
                        contentDescription = null,
                        tint = colors.coral,
                        modifier = Modifier.size(32.dp),
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Couldn't connect to ${ui.title}",
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.ink,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The failure message is shown as given by the state, under a fixed heading.
                    Text(
                        f.message,
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.ink2,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(16.dp))
                    // The code is compared as an exact string. Any other code, including null if
                    // the type allows it, falls through to the general failure buttons.
                    if (f.code == "LOCAL_NETWORK_DENIED") {
                        // Lets the user grant local network access from the system settings.
                        val ctx = LocalContext.current
                        PrimaryButton(
                            "Open settings",
                            onClick = { openLocalNetworkSettings(ctx) },
                            icon = Icons.Rounded.Settings,
                        )
                        Spacer(Modifier.height(8.dp))
                        // Close and Retry use dedicated local-network handlers rather than the
                        // general failure handlers below.
                        OverlayButtons {
                            SecondaryButton("Close", onClick = { closeLocalNetworkError(actions, ui) })
                            SecondaryButton("Retry", onClick = { retryLocalNetworkError(actions, ui) })
                        }
                    } else {
                        OverlayButtons {
                            // Edit host is offered only when the tab is tied to a saved host id.
                            if (ui.hostId != null) {
                                SecondaryButton("Edit host", onClick = { editHost(actions, ui) })
                            }
                            SecondaryButton("Close", onClick = { closeFailure(actions, ui) })
                            // A NO_HOST failure gets no Retry button, so Close, plus Edit host
                            // when a host id exists, are the only ways out.
                            if (f.code != "NO_HOST") {
                                PrimaryButton(
                                    "Retry",
                                    onClick = { retryFailure(actions, ui) },
                                    icon = Icons.Rounded.Refresh,
                                )
                            }
                        }
                    }
                }

                closed -> {
                    // The state is cast explicitly because the closed branch is chosen through a
                    // Boolean flag, not by matching on the type.
                    val c = state as SessionState.Closed
                    Text(
                        "Session ended",
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.ink,
                    )
                    // A null exit code leaves out the status line entirely, while 0 still shows as
                    // "Exit status 0".
                    c.exitCode?.let {
                        Text(
                            "Exit status $it",
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.ink3,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // Reconnect here goes through reconnectEnded, which is separate from both the
                    // retry after a failure and Reconnect now during a reconnect.
                    OverlayButtons {
                        SecondaryButton("Close", onClick = { closeEnded(actions, ui) })
                        PrimaryButton(
                            "Reconnect",
                            onClick = { reconnectEnded(actions, ui) },
                            icon = Icons.Rounded.Refresh,
                        )
                    }
                }
            }
        }
    }
}
