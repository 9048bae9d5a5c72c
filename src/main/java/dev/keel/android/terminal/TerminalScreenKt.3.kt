/*
 * Draws a translucent status overlay for one terminal session tab, with content chosen by the
 * tab's connection state. While connecting, it shows a spinner and a Cancel button. On failure, it
 * shows the error text with Edit host, Close and Retry. When disconnected, it offers Close and
 * Reconnect. Every button hands the tab's id, or its host id for editing, to TerminalActions.
 */
package dev.keel.android.terminal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.keel.android.sessions.SessionState

@Composable
private fun StatusOverlay(ui: SessionTabUi, actions: TerminalActions) {
    // Copying the theme background with alpha 0.9 keeps its colour but lets a tenth of whatever
    // lies beneath show through.
    Box(Modifier.background(MaterialTheme.colorScheme.background.copy(alpha = 0.9f))) {
        // Connecting and Failed are matched by type, while Disconnected is compared as a single
        // value; any other state leaves the Box with no children.
        when (ui.state) {
            is SessionState.Connecting -> Column(
                Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(Modifier.size(28.dp))
                Spacer(Modifier.height(12.dp))
                Text("Connecting to ${ui.hostName}…", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(12.dp))
                // Cancel closes the tab through the same close action as the Close buttons below.
                OutlinedButton(onClick = { actions.close(ui.id) }) { Text("Cancel") }
            }
            is SessionState.Failed -> Column(Modifier.padding(20.dp)) {
                Text("Couldn't connect", style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(6.dp))
                // SelectionContainer lets the user select and copy the failure text, which is
                // built from the cause, host name and username.
                SelectionContainer {
                    Text(failureMessage((ui.state as SessionState.Failed).cause, ui.hostName, ui.username))
                }
                Spacer(Modifier.height(12.dp))
                OverlayButtons {
                    // Edit host is offered only for a positive host id, so a tab with hostId 0
                    // shows just Close and Retry.
                    if (ui.hostId > 0) {
                        OutlinedButton(onClick = { actions.editHost(ui.hostId) }) { Text("Edit host") }
                    }
                    OutlinedButton(onClick = { actions.close(ui.id) }) { Text("Close") }
                    // Retry here and Reconnect below both call actions.retry with the tab id.
                    Button(onClick = { actions.retry(ui.id) }) { Text("Retry") }
                }
            }
            SessionState.Disconnected -> Column(Modifier.padding(20.dp)) {
                Text("Disconnected", style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(2.dp))
                Text("Connection ended or the network changed.",
                    style = MaterialTheme.typography.bodySmall, color = KeelTextDim)
                Spacer(Modifier.height(12.dp))
                OverlayButtons {
                    OutlinedButton(onClick = { actions.close(ui.id) }) { Text("Close") }
                    Button(onClick = { actions.retry(ui.id) }) { Text("Reconnect") }
                }
            }
            // Other states: no overlay.
            else -> Unit
        }
    }
}

/**
 * The overlay's button row, wrapping onto further lines instead of squeezing the buttons.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OverlayButtons(content: @Composable () -> Unit) {
    // Buttons are centred with 8dp gaps both across and between lines, so a row too narrow for all
    // of them wraps.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}
