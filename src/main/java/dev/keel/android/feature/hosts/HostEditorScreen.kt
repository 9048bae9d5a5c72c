/*
 * Renders the host editor as a Material 3 scaffold whose top bar is the shared editor header and
 * whose body is passed to HostEditorScreenContent. The screen keeps no state of its own:
 * everything it shows comes from HostEditorUiState, and every user intent goes out through the
 * HostEditorActions callbacks. The file also holds the protocol and baud-rate picker lists and the
 * FTP warning text.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.keel.android.ui.components.EditorHeader
import dev.keel.android.ui.theme.Keel
import dev.keel.core.model.Protocol

// Protocols offered by the editor, in picker order.
private val protocols = listOf(Protocol.SSH, Protocol.TELNET, Protocol.SERIAL, Protocol.FTP)

/** Common serial line rates. */
private val bauds = listOf(300, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600)

/** Warning for plain FTP, which sends the password and the files unencrypted. */
const val FTP_UNENCRYPTED_WARNING =
    "Not encrypted: the password and the files travel unencrypted, so anyone on the " +
        "network between this phone and the server can read them."

/** The host editor. Stateless: all state lives in [HostEditorUiState] and leaves through
 *  the [actions] callbacks. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HostEditorScreen(
    state: HostEditorUiState,
    actions: HostEditorActions,
    modifier: Modifier = Modifier,
    // Top inset handed to the editor header.
    topInsets: WindowInsets? = null,
) {
    // The draft is read once and feeds both the header title and the body. An existing host whose
    // label is blank or only spaces gets the title "Edit host".
    val draft = state.draft
    // Because the content insets are zero, the padding handed to the body covers only the top bar.
    // Save stays disabled while a save is in progress, which stops a second tap from starting
    // another one.
    Scaffold(
        modifier = modifier,
        containerColor = Keel.colors.hull,
        // The scaffold applies no insets to the content.
        contentWindowInsets = WindowInsets(0),
        topBar = {
            EditorHeader(
                title = if (state.isNew) "New host" else draft.label.ifBlank { "Edit host" },
                onClose = actions::back,
                saveLabel = "Save",
                onSave = actions::save,
                saveEnabled = !state.saving,
                windowInsets = topInsets,
                // Warn before leaving a form the user worked on rather than dropping it silently.
                dirty = state.dirty,
                discardMessage = "Your edits to this host have not been saved.",
            )
        },
    ) { pad ->
        HostEditorScreenContent(state, draft, actions, pad)
    }
}
