/*
 * Builds the route bodies for the forward wizard and the SFTP browser. Each gets a keyed view
 * model from the ambient app container, then passes its state, stable callbacks or a drag state
 * down to the screen content.
 */
package dev.keel.android.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.keel.android.feature.forwards.ForwardWizardScreen
import dev.keel.android.feature.forwards.ForwardWizardViewModel
import dev.keel.android.feature.sftp.FileDragState
import dev.keel.android.feature.sftp.LocalFileDrag
import dev.keel.android.feature.sftp.SftpViewModel
import dev.keel.android.ui.LocalAppContainer

// Content of one forward wizard step; the view model is keyed by draft id and step.
@Composable
fun forwardWizardRouteContent(
    draftId: String?,
    onDone: () -> Unit,
    index: Int,
    busy: () -> Unit
) {
    // A null draft id is formatted as "null". For example, draftId "a1" at index 2 gives
    // "fwd:a1:2", while every null draft at that step shares "fwd:null:2".
    val key = "fwd:$draftId:$index"
    val container = LocalAppContainer.current
    val model = viewModel<ForwardWizardViewModel>(key = key) {
        ForwardWizardViewModel(
            container.hostRepository,
            draftId
        )
    }
    val state by model.state.collectAsStateWithLifecycle()
    // Remembering the method references keeps each callback's identity stable across
    // recompositions for as long as the model stays the same.
    val onFieldChange = remember(model) { model::onFieldChange }
    val onNext = remember(model) { model::next }
    val onPrevious = remember(model) { model::previous }
    // busy runs before the save starts. The lambda is rebuilt whenever busy, model or onDone
    // changes.
    val onSave = remember(busy, model, onDone) {
        {
            busy()
            model.save(onDone)
        }
    }
    val onDelete = remember(busy, model, onDone) {
        {
            busy()
            model.delete(onDone)
        }
    }
    ForwardWizardScreen(
        state,
        onFieldChange,
        onNext,
        onPrevious,
        onSave,
        onDone,
        onDelete
    )
}

@Composable
fun SftpRoute(
    hostId: String,
    onDone: () -> Unit,
    path: String? = null,
    sessionId: String? = null,
    onTerminal: (String) -> Unit = {}
) {
    val container = LocalAppContainer.current
    // The key uses only the host, so path and sessionId are read only when the model is first
    // created. A later call for the same host reuses that model.
    val key = "sftp:$hostId"
    val model = viewModel<SftpViewModel>(key = key) {
        SftpViewModel(container, hostId, path, sessionId)
    }
    // One drag state lives for this composition. It is both provided to descendants and passed
    // explicitly.
    val dragState = remember { FileDragState() }
    CompositionLocalProvider(
        LocalFileDrag provides dragState
    ) {
        sftpRouteContent(
            dragState,
            model,
            onDone,
            onTerminal,
            hostId,
            container
        )
    }
}
