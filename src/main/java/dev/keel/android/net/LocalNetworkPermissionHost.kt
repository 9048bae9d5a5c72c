/*
 * Shows a consent dialog for each pending local network request from a LocalNetworkAccess and, on
 * Continue, launches the system permission prompt. The host stays attached as UI while composed,
 * observes the one pending request, and completes its answer with false on Not now or a failed
 * launch, or otherwise with the prompt's result.
 */
package dev.keel.android.net

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lan
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.keel.android.ui.components.KeelDialog

@Composable
fun LocalNetworkPermissionHost(access: LocalNetworkAccess) {
    // Keyed on access, so a new access attaches afresh and the old handle is closed when the key
    // changes or the host leaves composition.
    DisposableEffect(access) {
        val handle = access.attachUi()
        onDispose { handle.close() }
    }
    val pending by access.pending.collectAsStateWithLifecycle()
    // Id of the request for which the system permission prompt is currently shown
    var requestedId by rememberSaveable { mutableStateOf<Long?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        requestedId = null
        // Reads the pending value at callback time, so the result may reach a request other than
        // the one captured when launching; access.granted still counts as a grant even if the
        // prompt reports false.
        access.pending.value?.answer?.complete(granted || access.granted)
    }
    // With nothing pending, nothing is drawn.
    val current = pending ?: return
    // The system prompt is already up for this request
    if (requestedId == current.id) return
    val host = current.host
    LocalNetworkDialog(
        host = host,
        onContinue = {
            requestedId = current.id
            runCatching { launcher.launch("android.permission.ACCESS_LOCAL_NETWORK") }
                .onFailure {
                    // If the launch throws, the request is answered false right away, so its
                    // answer is not left incomplete.
                    requestedId = null
                    current.answer.complete(false)
                }
        },
        onNotNow = { current.answer.complete(false) },
    )
}

@Composable
fun LocalNetworkDialog(host: String, onContinue: () -> Unit, onNotNow: () -> Unit) {
    KeelDialog(
        title = "Allow local network access",
        confirmLabel = "Continue",
        dismissLabel = "Not now",
        icon = Icons.Rounded.Lan,
        onConfirm = onContinue,
        onDismiss = onNotNow,
    ) {
        Text(
            text = "To connect to $host on your local network, Android needs you to allow Nearby devices for Keel.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
